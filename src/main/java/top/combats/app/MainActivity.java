/*
 * Hosts a full-screen WebView that only navigates within one HTTPS host, covered by a splash
 * screen until the game page has loaded and its assets are prefetched. onCreate builds the
 * WebView, then the splash on top of it, then calls load. Progress runs in two halves: WebView
 * page progress fills 0–50%, and when the page finishes, preload injects a script that fetches
 * assets and reports 50–100% through the Bridge. Bridge.ready fades the splash out. The shared
 * failed flag is set by showError and cleared only by load, and while it is set every progress and
 * ready callback is ignored.
 */
package top.combats.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Locale;

/**
 * Лёгкий WebView-лаунчер со сплэшем.
 * Весь контент и геймплей загружаются с игрового сервера.
 * Сплэш держится, пока предзагружаются ассеты.
 */
public class MainActivity extends Activity {

    static final String HOST = "game.example";
    static final String URL  = "https://" + HOST + "/";

    // локализованные строки: 0=подкл., 1=загрузка, 2=графика, 3=нет сети, 4=повтор
    static final String[][] TXT = {
        {"Подключение к серверу…", "Connecting to server…", "Sunucuya bağlanılıyor…", "Serverə qoşulur…"},
        {"Загрузка игры…", "Loading game…", "Oyun yükleniyor…", "Oyun yüklənir…"},
        {"Загрузка графики…", "Loading graphics…", "Grafikler yükleniyor…", "Qrafika yüklənir…"},
        {"Нет связи с сервером. Проверьте интернет.", "No connection to the server. Check your internet.",
                "Sunucuya bağlantı yok. İnternetinizi kontrol edin.", "Serverlə əlaqə yoxdur. İnterneti yoxlayın."},
        {"Повторить", "Retry", "Tekrar dene", "Təkrar"}
    };

    /**
     * Column index into TXT: 0 for Russian, 2 for Turkish, 3 for Azerbaijani, and 1 (English) for
     * any other locale.
     */
    int lang;

    /**
     * web is reassigned after a renderer crash, so code must read this field each time rather than
     * keep an earlier WebView.
     */
    WebView web;
    FrameLayout root, splash;
    ProgressBar bar;
    TextView status, percent;
    LinearLayout errorBox;
    /**
     * While true, the error text and retry button stay on screen because progress updates and
     * ready are dropped.
     */
    boolean failed;

    /**
     * JavascriptInterface methods are invoked on a WebView thread, not the main thread, so Bridge
     * posts all view changes through this handler.
     */
    final Handler ui = new Handler(Looper.getMainLooper());

    /**
     * Returns message row i in the chosen language; for example, t(4) with lang 2 gives "Tekrar
     * dene".
     */
    String t(int i) { return TXT[i][lang]; }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        String l = Locale.getDefault().getLanguage();
        // For example, "az" gives 3 and "de" falls through to 1.
        lang = l.equals("ru") ? 0 : (l.equals("tr") ? 2 : (l.equals("az") ? 3 : 1));

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        WebView.setWebContentsDebuggingEnabled(false);

        root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        // The WebView goes into root first, so the splash added next draws above it. buildSplash
        // must run before load, because load uses errorBox, splash and bar.
        createWeb();
        root.addView(buildSplash(), new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        setContentView(root);
        immersive();
        load();
    }

    void createWeb() {
        web = new WebView(this);
        WebSettings w = web.getSettings();
        w.setJavaScriptEnabled(true);
        w.setDomStorageEnabled(true);
        w.setMediaPlaybackRequiresUserGesture(false);
        w.setCacheMode(WebSettings.LOAD_DEFAULT); // HTTP-кеш ассетов с сервера
        w.setLoadWithOverviewMode(true);
        w.setUseWideViewPort(true);
        w.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        w.setAllowFileAccess(false);
        w.setAllowContentAccess(false);
        w.setGeolocationEnabled(false);
        w.setSupportMultipleWindows(false);
        w.setJavaScriptCanOpenWindowsAutomatically(false);
        w.setOffscreenPreRaster(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) w.setSafeBrowsingEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) web.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, true);
        web.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        web.setBackgroundColor(Color.BLACK);
        web.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // The injected preload script reaches Bridge through the global name AndroidApp.
        web.addJavascriptInterface(new Bridge(), "AndroidApp");

        web.setWebChromeClient(new WebChromeClient() {
            @Override public void onProgressChanged(WebView v, int p) {
                // The page progress p runs from 0 to 100 and is halved so the page fills only the
                // first half of the bar; p=80 shows 40%.
                if (!failed) setProgress(p / 2, t(1)); // первая половина шкалы — загрузка страницы
            }
        });
        web.setWebViewClient(new WebViewClient() {
            @Override public void onPageFinished(WebView v, String url) {
                // No preload runs after a failed load or for a page outside the allowed host.
                if (failed || !isOurs(Uri.parse(url))) return;
                preload(); // вторая половина — предзагрузка ассетов
            }
            @Override public void onReceivedError(WebView v, WebResourceRequest r, WebResourceError e) {
                // Only a main-frame failure shows the error; failed sub-resources are ignored
                // here.
                if (r.isForMainFrame()) showError();
            }
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                Uri u = r.getUrl();
                // Returning false lets the WebView load allowed URLs itself. Any other URL goes to
                // the system, and if no app can open it the exception is swallowed while the
                // navigation stays cancelled.
                if (isOurs(u)) return false;
                try { startActivity(new Intent(Intent.ACTION_VIEW, u)); } catch (Exception ignored) {}
                return true; // внешние ссылки — во внешний браузер
            }
            // процесс рендерера WebView упал — перестраиваем, а не вылетаем
            @Override public boolean onRenderProcessGone(WebView v, RenderProcessGoneDetail d) {
                // Returning true below tells WebView the app handled the crash, so the app process
                // is not killed. The crashed view is taken out and destroyed before a new one is
                // built, which createWeb puts into root under the splash.
                root.removeView(web);
                web.destroy();
                createWeb();
                // load clears failed and shows the splash again at 0%.
                load();
                return true;
            }
        });
        root.addView(web, 0, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    }

    static boolean isOurs(Uri u) {
        // Both scheme and host must match exactly, so an http link or another subdomain counts as
        // external.
        return u != null && "https".equals(u.getScheme())
            && (HOST.equals(u.getHost()) || ("www." + HOST).equals(u.getHost()));
    }

    // ── сплэш ────────────────────────────────────────────────────────
    View buildSplash() {
        // Children stack in the order added: image, scrim, title, then the bottom status panel.
        splash = new FrameLayout(this);

        // фоновая картинка
        ImageView img = new ImageView(this);
        img.setImageResource(R.drawable.splash);
        img.setScaleType(ImageView.ScaleType.CENTER_CROP);
        splash.addView(img, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        // затемнение для читаемости (книзу плотнее)
        View scrim = new View(this);
        scrim.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            new int[]{0x22000000, 0x55000000, 0xDD000000}));
        splash.addView(scrim, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        // заголовок
        TextView title = new TextView(this);
        title.setText("BKWAR RU");
        title.setTextColor(0xFFF3E3BB);
        title.setTextSize(44);
        title.setTypeface(Typeface.create(Typeface.SERIF, Typeface.BOLD));
        title.setLetterSpacing(0.12f);
        title.setShadowLayer(12, 0, 4, Color.BLACK);
        FrameLayout.LayoutParams tlp = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        tlp.topMargin = dp(48);
        splash.addView(title, tlp);

        // нижняя часть: статус + шкала
        LinearLayout bot = new LinearLayout(this);
        bot.setOrientation(LinearLayout.VERTICAL);
        bot.setGravity(Gravity.CENTER_HORIZONTAL);

        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        status = new TextView(this);
        status.setTextColor(0xFFE8D6AC);
        status.setTextSize(15);
        status.setShadowLayer(4, 0, 1, Color.BLACK);
        percent = new TextView(this);
        percent.setTextColor(Color.WHITE);
        percent.setTextSize(15);
        percent.setTypeface(null, Typeface.BOLD);
        percent.setShadowLayer(4, 0, 1, Color.BLACK);
        // Zero width with weight 1 gives status all spare width and pushes percent to the right
        // edge.
        row.addView(status, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        row.addView(percent);
        bot.addView(row, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        GradientDrawable track = new GradientDrawable();
        track.setColor(0xCC0B0D0E);
        track.setCornerRadius(dp(8));
        track.setStroke(dp(1), 0xFFB8975A);
        GradientDrawable fill = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            new int[]{0xFFFFE08A, 0xFFC8901F});
        fill.setCornerRadius(dp(8));
        // The background and progress ids let ProgressBar find the track and the fill. It sets the
        // ClipDrawable level from the progress, so a progress of 40 of 100 reveals 40% of the fill
        // from the start edge.
        LayerDrawable ld = new LayerDrawable(new Drawable[]{track, new ClipDrawable(fill, Gravity.START, ClipDrawable.HORIZONTAL)});
        ld.setId(0, android.R.id.background);
        ld.setId(1, android.R.id.progress);
        bar.setProgressDrawable(ld);
        LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(MATCH_PARENT, dp(16));
        plp.topMargin = dp(6);
        bot.addView(bar, plp);

        // ошибка: кнопка повтора (по умолчанию скрыта)
        errorBox = new LinearLayout(this);
        errorBox.setGravity(Gravity.CENTER);
        errorBox.setVisibility(View.GONE);
        Button retry = button(t(4));
        // Retry reruns the whole load, which hides this box and resets the bar.
        retry.setOnClickListener(v -> load());
        errorBox.addView(retry);
        LinearLayout.LayoutParams elp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        elp.topMargin = dp(10);
        bot.addView(errorBox, elp);

        FrameLayout.LayoutParams blp = new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM);
        blp.leftMargin = blp.rightMargin = dp(48);
        blp.bottomMargin = dp(28);
        splash.addView(bot, blp);
        return splash;
    }

    /**
     * The returned button carries LinearLayout params of a fixed 170×44 dp, which apply when it is
     * added to errorBox.
     */
    Button button(String text) {
        Button b = new Button(this);
        b.setText(text);
        b.setAllCaps(false);
        b.setTextColor(Color.WHITE);
        GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            new int[]{0xFF3C7FC7, 0xFF1D4F8A});
        bg.setCornerRadius(dp(6));
        bg.setStroke(dp(1), 0xFFB8975A);
        b.setBackground(bg);
        b.setLayoutParams(new LinearLayout.LayoutParams(dp(170), dp(44)));
        return b;
    }

    // ── прогресс / загрузка ──────────────────────────────────────────
    void load() {
        // failed must be cleared before loadUrl, or callbacks from the new load would be dropped.
        // Alpha is restored because ready leaves the splash faded to 0 and GONE.
        failed = false;
        errorBox.setVisibility(View.GONE);
        splash.setVisibility(View.VISIBLE);
        splash.setAlpha(1f);
        setProgress(0, t(0));
        web.loadUrl(URL);
    }

    /**
     * p is expected in 0..100 and is shown both on the bar and as the percent label.
     */
    void setProgress(int p, String label) {
        bar.setProgress(p);
        percent.setText(p + "%");
        status.setText(label);
    }

    void showError() {
        // The bar keeps its last value; only this flag stops later updates from overwriting the
        // error. The splash comes back in case ready had already faded it out.
        failed = true;
        status.setText(t(3));
        percent.setText("");
        errorBox.setVisibility(View.VISIBLE);
        splash.setVisibility(View.VISIBLE);
        splash.setAlpha(1f);
    }

    /** Предзагрузка ассетов игры в HTTP-кеш WebView (вторая половина прогресса). */
    void preload() {
        setProgress(50, t(2));
        // The script gathers the src of every image already in the document plus four fixed asset
        // paths under the page origin, and the Set removes duplicates. It fetches them all in
        // parallel, and every finished fetch, failed or not, reports 50+round(done/total*50); with
        // 8 URLs, 3 done gives 69. CASTLE_V becomes a version query when it is defined, otherwise
        // 0. Errors are swallowed and ready is always called, even if the list is empty.
        String js =
          "(async()=>{try{"
          + "const V=typeof CASTLE_V!=='undefined'?CASTLE_V:0;"
          + "const u=new Set([...document.images].map(i=>i.src).filter(Boolean));"
          + "['/art/castle/castle.json','/art/world/world.json','/art/castle/ground.jpg?v='+V,'/art/world/cloud.png'].forEach(x=>u.add(location.origin+x));"
          + "const all=[...u];let done=0;"
          + "await Promise.all(all.map(x=>fetch(x).catch(()=>{}).finally(()=>{done++;AndroidApp.progress(50+Math.round(done/all.length*50));})));"
          + "}catch(e){}AndroidApp.ready();})()";
        // The result callback is null because the script reports through AndroidApp instead.
        web.evaluateJavascript(js, null);
    }

    /** JS ↔ Android мост. */
    class Bridge {
        @JavascriptInterface public void progress(int p) {
            // The value is capped at 100 and failed is checked when the post runs, not when the
            // script called.
            ui.post(() -> { if (!failed) setProgress(Math.min(100, p), t(2)); });
        }
        @JavascriptInterface public void ready() {
            ui.post(() -> {
                if (failed) return;
                setProgress(100, t(2));
                // After the 450 ms fade the splash is set to GONE so it stops covering the
                // WebView.
                splash.animate().alpha(0f).setDuration(450)
                    .withEndAction(() -> splash.setVisibility(View.GONE)).start();
            });
        }
    }

    void immersive() {
        // Hides the status and navigation bars, and the sticky flag lets a swipe show them only
        // briefly.
        getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    }

    /**
     * Immersive mode is reapplied whenever focus returns, because the system can show the bars
     * again while the window lacks focus.
     */
    @Override public void onWindowFocusChanged(boolean f) { super.onWindowFocusChanged(f); if (f) immersive(); }
    @Override protected void onPause()  { super.onPause();  web.onPause(); }
    @Override protected void onResume() { super.onResume(); web.onResume(); }
    @Override protected void onDestroy() { if (web != null) web.destroy(); super.onDestroy(); }
    /**
     * Back never closes the activity here; it only sends an Escape keydown to the page, which
     * decides what to do.
     */
    @Override public void onBackPressed() { web.evaluateJavascript("document.dispatchEvent(new KeyboardEvent('keydown',{key:'Escape'}))", null); }

    /**
     * Converts dp to pixels with rounding; at density 2.75, dp(16) gives 44.
     */
    int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }
}
