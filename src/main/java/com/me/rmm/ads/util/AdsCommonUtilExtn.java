/*
 * Looks up the product id and opens one Persistence that every caller shares.
 */
package com.me.rmm.ads.util;

import com.adventnet.persistence.Persistence;

/**
 * Settings (system properties): ads.product.id (default 1) and rmm.db.url, the product's database.
 */
public class AdsCommonUtilExtn {

    public static final String DEFAULT_DB_URL = "jdbc:h2:./data/rmm;AUTO_SERVER=TRUE;INIT=RUNSCRIPT FROM 'classpath:schema.sql'";

    private static Persistence persistence;

    public static Long getProductId() {
        return Long.getLong("ads.product.id", 1L);
    }

    /**
     * Synchronized so concurrent first calls open only one Persistence; rmm.db.url is read once,
     * so later changes to it are ignored.
     */
    public static synchronized Persistence getPersistence() throws Exception {
        if (persistence == null) {
            persistence = new Persistence(System.getProperty("rmm.db.url", DEFAULT_DB_URL));
        }
        return persistence;
    }
}
