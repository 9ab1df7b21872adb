/*
 * A fixed set of two known store products, each pairing a SKU string with an optional marketplace;
 * fromSku maps a raw SKU back to one of the two shared instances, so callers can compare its
 * result with ==.
 */
package com.renrino.appviewer.billing;

public class ProductSku 
{
    // Known product SKUs
    public static final ProductSku SUBSCRIPTION = new ProductSku("com.renrino.photon.iap.subscription.premium", null);
    public static final ProductSku LIFETIME = new ProductSku("com.renrino.photon.iap.entitlement.lifetime", null);
	
    private final String sku;
    private final String marketplace;

    private ProductSku(final String sku, final String marketplace) 
    {
        this.sku = sku;
        this.marketplace = marketplace;
    }

    public static ProductSku fromSku(final String sku, final String marketplace) 
    {
        // A null marketplace on either side matches any; since both constants have null
        // marketplaces, only the SKU string decides, and an unknown or null SKU yields null.
        if (SUBSCRIPTION.getSku().equals(sku) && (marketplace == null || SUBSCRIPTION.getMarketplace() == null || SUBSCRIPTION.getMarketplace().equals(marketplace)))
        {
            return SUBSCRIPTION;
        } 
        
        if (LIFETIME.getSku().equals(sku) && (marketplace == null || LIFETIME.getMarketplace() == null || LIFETIME.getMarketplace().equals(marketplace)))
        {
            return LIFETIME;
        }

        return null;
    }

    public static ProductSku[] values() 
    {
        return new ProductSku[] { SUBSCRIPTION, LIFETIME };
    }

    public String getSku() 
    {
        return sku;
    }

    public String getMarketplace() 
    {
        return marketplace;
    }

}
