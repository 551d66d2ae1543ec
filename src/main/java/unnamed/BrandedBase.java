/*
 * Supplies fixed branding for a licence-managed app: logo paths, product text, and a single
 * FavouriteSettings object that serves as the key generator and, through its host, as the app id.
 */
package unnamed;

public abstract class BrandedBase extends LicenceManager
{
    private FavouriteSettings brand = new FavouriteSettings("vendor.example");

    protected final FavouriteSettings createKeyGenerator() {
        return brand;
    }

    public BrandedBase(AppContext host) {
        super(host);
    }       

    public final String getLogoPath(boolean colour) {
        // true selects the colour logo, false the black-and-white one.
        return colour ? "/images/islogob.png" : "/images/islogobBW.png";
    }

    protected final String getProductInfo() {
        return "\nCopyright (c) 2015\nExample Software Co.\nAll rights reserved\n";
    }

    public final String getAppId() {
        return brand.getHost();
    }
}
