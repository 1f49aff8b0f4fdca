/*
 * Only the constructor differs from CacheChangeListener: it takes the loader receiver and passes
 * that receiver's service up.
 */
package com.torvevio.chebnasro2019;

/** The CacheChangeListener of a store that a load brought in, reached through the loader's receiver. */
public class CacheLoadListener extends CacheChangeListener
{
    public CacheLoadListener(AudioCacheLoaderReceiver receiver)
    {
        super(receiver.service);
    }
}
