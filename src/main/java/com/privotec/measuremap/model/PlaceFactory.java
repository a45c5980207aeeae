/*
 * Supplies the object pool with a new, empty Place each time createPoolObject is called.
 */
package com.privotec.measuremap.model;

import com.privotec.measuremap.objectpool.PoolObject;
import com.privotec.measuremap.objectpool.PoolObjectFactory;

public class PlaceFactory implements PoolObjectFactory {
    @Override
    public PoolObject createPoolObject() {
        return new Place();
    }
}
