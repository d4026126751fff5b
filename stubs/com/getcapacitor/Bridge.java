// Stand-in for Capacitor's Bridge (the minified build the app calls; not served by any registry).
// It registers the plugins it is given, holds the web view, the Cordova parts and the app state,
// and hands page loads to the web view listeners in A.
package com.getcapacitor;

import android.app.Activity;
import android.os.HandlerThread;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import com.getcapacitor.cordova.MockCordovaInterfaceImpl;
import com.getcapacitor.cordova.MockCordovaWebViewImpl;
import com.getcapacitor.cordova.PluginManager;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Bridge {
    /** a: the app is in the foreground; b: the listener told of changes. */
    public static class AppState {
        public boolean a;
        public Object b;
    }

    public ArrayList A = new ArrayList();
    public final WebView k;
    public final MockCordovaInterfaceImpl l;
    public MockCordovaWebViewImpl m;
    public final q0.Preferences n;
    public final AppState p = new AppState();
    public final MessageHandler q = new MessageHandler();
    public final HandlerThread r = new HandlerThread("CapacitorPlugins");
    public final Map<String, j0_2> v = new LinkedHashMap<>();
    public PluginCall y;

    /**
     * Unlike Capacitor's Bridge, this never loads the app's start page into the web view and
     * ignores the activity and plugin manager, so A's listeners run only when something else loads
     * a page.
     */
    public Bridge(Activity activity, WebView webView, List<Class<?>> plugins, List<?> instances,
            MockCordovaInterfaceImpl cordovaInterface, PluginManager pluginManager, q0.Preferences config) {
        k = webView;
        l = cordovaInterface;
        n = config;
        r.start();
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                for (Object listener : A) ((WebViewListener) listener).onPageLoaded(view);
            }
        });
        for (Class<?> plugin : plugins) {
            try {
                register((Plugin) plugin.getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                Log.e("Capacitor", "Unable to load plugin " + plugin.getName(), e);
            }
        }
        for (Object plugin : instances) register((Plugin) plugin);
    }

    private void register(Plugin plugin) {
        plugin.setBridge(this);
        v.put(plugin.getId(), new j0_2(plugin));
        plugin.load();
    }
}
