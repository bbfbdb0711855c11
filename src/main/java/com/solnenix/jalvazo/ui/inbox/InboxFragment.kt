/*
 * Shows an inbox web page in a WebView and swaps it for an offline message depending on
 * connectivity. The view model comes from a factory built with the system ConnectivityManager and
 * AppSettings, and it is added as a lifecycle observer. Its connectivity LiveData toggles which
 * view is visible, and its inbox LiveData supplies URLs for the WebView to load. Back presses step
 * through the WebView history before finishing the activity, and the up button navigates to the
 * parent activity.
 */
package com.solnenix.jalvazo.ui.inbox

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.core.app.NavUtils
import androidx.core.view.MenuProvider
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.ViewModelProvider
import com.solnenix.jalvazo.R
import app.events.EventObserver
import settings.AppSettings

class InboxFragment : Fragment(), MenuProvider {
    private lateinit var webView: WebView
    private lateinit var errorMessage: TextView
    /**
     * The factory lambda runs lazily on first access, which happens at lifecycle.addObserver in
     * onViewCreated, so requireContext has a context by then.
     */
    private val viewModel: InboxViewModel by viewModels {
        createViewModelFactory(
            this
        )
    }

    /**
     * INVISIBLE, unlike GONE, keeps each view's layout space, so switching between them does not
     * change the layout.
     */
    private fun updateVisibility(visible: Boolean) {
        if (visible) {
            webView.visibility = View.VISIBLE
            errorMessage.visibility = View.INVISIBLE
        } else {
            webView.visibility = View.INVISIBLE
            errorMessage.visibility = View.VISIBLE
        }
    }

    private fun observeVisibility() {
        // Despite the parameter name, the value is connectivity: true shows the web view and false
        // shows the offline message.
        viewModel.connectivity.observe(viewLifecycleOwner) { isLoaded: Boolean ->
            updateVisibility(
                isLoaded
            )
        }
    }

    private fun loadUrl(url: String) {
        webView.loadUrl(url)
    }

    private fun observeUrl() {
        viewModel.inbox.observe(viewLifecycleOwner, EventObserver { url: String -> loadUrl(url) })
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val result = inflater.inflate(R.layout.fragment_inbox, container, false)

        return result
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        lifecycle.addObserver(viewModel)
        registerMenuProvider()
        // initViews assigns the lateinit views before the back handler and the observers that read
        // them are registered.
        initViews(view)
        setupBackHandler()
        observeVisibility()
        observeUrl()
    }

    private fun registerMenuProvider() {
        val activity: ComponentActivity? = activity
        // When no activity is attached, the menu provider is skipped. Otherwise it is removed when
        // the view lifecycle ends.
        activity?.addMenuProvider(this, viewLifecycleOwner)
    }

    override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
    }

    /**
     * Only the home button is handled, by navigating up to the parent activity. Every other item
     * returns false so that other handlers can take it.
     */
    override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
        if (menuItem.itemId == android.R.id.home) {
            val activity: Activity = requireActivity()

            NavUtils.navigateUpFromSameTask(activity)
            return true
        }

        return false
    }

    private fun setupBackHandler() {
        requireActivity().onBackPressedDispatcher.addCallback(
            viewLifecycleOwner,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    // Navigate back inside the web view first, then leave the screen
                    val webView = webView
                    if (webView.canGoBack()) {
                        webView.goBack()
                    } else {
                        // Disabling the callback first stops it from intercepting further back
                        // presses while the activity finishes.
                        isEnabled = false
                        requireActivity().finish()
                    }
                }
            }
        )
    }

    private fun initViews(view: View) {
        webView = view.findViewById(R.id.webview)
        val webSettings = webView.settings
        webSettings.javaScriptEnabled = true
        // LOAD_DEFAULT lets the WebView use its cache according to the HTTP cache headers.
        webSettings.cacheMode = WebSettings.LOAD_DEFAULT
        webSettings.domStorageEnabled = true

        errorMessage = view.findViewById(R.id.error_message)
        errorMessage.text = getString(R.string.login_offline)
    }

    private fun createViewModelFactory(fragment: Fragment): ViewModelProvider.Factory {
        val context = fragment.requireContext()
        val connManager = context.getSystemService(
            Context.CONNECTIVITY_SERVICE
        ) as ConnectivityManager
        val appSettings: AppSettings = AppSettings.getInstance(context)

        return InboxViewModel.ViewModelFactory(connManager, appSettings)
    }

    companion object
}
