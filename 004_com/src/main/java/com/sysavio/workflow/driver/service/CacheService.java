package com.sysavio.workflow.driver.service;

import java.io.Serializable;
import java.util.Collection;
import java.util.ResourceBundle;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;

import org.apache.log4j.Logger;

/**
 * Provides generic cache for services and auxiliary application services.
 *
 * <p>
 * Usage: Create a service and provide a name. The cache size is either read
 * from the "cache.size" entry of the package's cache resource bundle or
 * provided at construction time.
 * </p>
 *
 * @param <T> used to provide type-safe cache
 * @see ICacheService
 */
public class CacheService<T> implements ICacheService<T>
{
    private Cache cache;

    private String name;

    private int size;

    private static final Logger logger = Logger.getLogger(CacheService.class);

    public CacheService(String name)
    {
        this.name = name;
        ResourceBundle bundle = ResourceBundle.getBundle(getClass().getPackage().getName()+".cache");
        size = Integer.parseInt(bundle.getString("cache.size"));
        cache = new Cache(name, size, false, true, 0, 0, false, 0L);
    }

    public CacheService(String name, int size)
    {
        this.name = name;
        this.size = size;
        cache = new Cache(name, size, false, true, 0, 0, false, 0L);
    }

    public void add(Serializable key, T entity)
    {
        cache.put(new Element(key, entity));
        logger.debug(entity + " added, total " + count());
    }

    public T get(Serializable key)
    {
        Element e = cache.get(key);
        if (e == null)
        {
            return null;
        }
        return (T)e.getValue();
    }

    public void remove(Serializable key)
    {
        boolean removed = cache.remove(key);
        if (removed)
        {
            logger.debug("[" + key + "] removed, total " + count());
        }
    }

    public Collection<Serializable> getKeys()
    {
        return cache.getKeys();
    }

    public int count()
    {
        return cache.getSize();
    }

    public void start()
    {
        CacheManager.getInstance().addCache(cache);
    }

    public void stop()
    {
        CacheManager.getInstance().removeCache(name);        
        cache = new Cache(name, size, false, true, 0, 0, false, 0L);
    }

    public String getServiceName()
    {
        return name;
    }
}
