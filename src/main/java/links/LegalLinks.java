/*
 * Constant holder for the sign-up terms and privacy addresses and a one-entry permission array.
 * The private constructor prevents instances.
 */
package links;

/**
 * Addresses of the legal documents shown at sign-up.
 */
public final class LegalLinks {

    public static final String TERMS_URL = "https://www.maker.example/url/terms-of-service";

    public static final String PRIVACY_URL = "https://www.maker.example/url/privacy-policy";

    /**
     * Asked for once READ_PHONE_STATE is granted, so forwarded call notifications can show the
     * caller's contact name.
     */
    public static final String[] permissions = {android.Manifest.permission.READ_CONTACTS};

    private LegalLinks() {
    }
}
