/*
 * Wraps the WebView CookieManager calls for clearing and flushing cookies behind a private
 * CookieOps interface, and the public methods forward to the implementation held in impl, which
 * calls CookieManager directly. Instances come only from create(), since the constructor is
 * private.
 */
package app.util;

import android.webkit.CookieManager;
import android.webkit.ValueCallback;

public final class CookieHelper {

    private final CookieOps impl = new CookieManagerImpl();

    public static CookieHelper create() {
        return new CookieHelper();
    }

    private CookieHelper() {
    }

    public void removeAllCookies(final CookieManager cookieManager, final ValueCallback valueCallback) {
        impl.removeAllCookies(cookieManager, valueCallback);
    }

    public void flush(final CookieManager cookieManager) {
        impl.flush(cookieManager);
    }

    private interface CookieOps {

        void removeAllCookies(final CookieManager cookieManager, final ValueCallback valueCallback);

        void flush(final CookieManager cookieManager);
    }

    private static abstract class BaseCookieOps implements CookieOps {
    }

    private static class CookieManagerImpl extends BaseCookieOps {

        private CookieManagerImpl() {
        }

        @Override
        public void removeAllCookies(final CookieManager cookieManager, final ValueCallback valueCallback) {
            // CookieManager removes the cookies asynchronously and reports the result to
            // valueCallback; persisting cookie state is the separate flush call.
            cookieManager.removeAllCookies(valueCallback);
        }

        @Override
        public void flush(final CookieManager cookieManager) {
            cookieManager.flush();
        }
    }
}
