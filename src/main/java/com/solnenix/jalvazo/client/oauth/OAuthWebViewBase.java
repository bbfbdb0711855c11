/*
 * Base WebView for OAuth sign-in that tracks whether it is attached to a window and forwards
 * progress and result events to an optional listener. Subclasses implement startAuthorization and
 * call the notify methods, and each notify method does nothing when no listener is set.
 */
package com.solnenix.jalvazo.client.oauth;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public abstract class OAuthWebViewBase extends WebView {
    /**
     * Set true in onAttachedToWindow and false in onDetachedFromWindow; subclasses check it so
     * results arriving after detach are not reported.
     */
    private boolean attached;

    private Listener listener;

    public OAuthWebViewBase(Context ctx) {
        super(ctx);
    }

    public OAuthWebViewBase(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
    }

    /**
     * Starts loading the OAuth authorization web page.
     */
    public abstract void startAuthorization();

    protected final boolean isAttached() {
        return this.attached;
    }

    protected final void notifyError(OAuthException e) {
        if (this.listener != null) {
            this.listener.onError(e);
        }
    }

    /**
     * Takes an Object, so the listener's type argument must match what the subclass passes;
     * OAuthWebView passes an OAuthToken.
     */
    protected final void notifyTokenRetrieved(Object token) {
        if (this.listener != null) {
            this.listener.onTokenRetrieved(token);
        }
    }

    protected final void notifyPageFinished() {
        if (this.listener != null) {
            this.listener.onPageFinished();
        }
    }

    protected final void notifyPageStarted() {
        if (this.listener != null) {
            this.listener.onPageStarted();
        }
    }

    protected final void notifyTokenRequestCanceled() {
        if (this.listener != null) {
            this.listener.onTokenRequestCanceled();
        }
    }

    protected final void notifyTokenRequestStarted() {
        if (this.listener != null) {
            this.listener.onTokenRequestStarted();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        this.attached = true;
    }

    /**
     * A subclass overriding this must call super, or the attached flag stays true.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        this.attached = false;
    }

    /**
     * Sets the listener to track the authorization process.
     *
     * @param listener the OAuth listener
     * @see Listener
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public interface Listener<T> {
        void onError(OAuthException e);

        void onPageFinished();

        void onPageStarted();

        void onTokenRequestCanceled();

        void onTokenRequestStarted();

        void onTokenRetrieved(T result);
    }
}
