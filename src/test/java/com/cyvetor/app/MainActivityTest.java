/*
 * Drives MainActivity under Robolectric through its WebView and the BestApp bridge. Each test
 * launches the activity, then checks the page it loads, the JavaScript it evaluates and the
 * intents it starts. It also covers back handling, the notification permission, reminder taps and
 * Google sign-in. Results sent to the page are read as the last evaluateJavascript string, so each
 * assertion sees only the latest call. Sign-in goes through ShadowCredentialManager, whose static
 * account state is reset after every test.
 */
package com.cyvetor.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.cyvetor.stubs.ShadowCredentialManager;

import java.io.InputStream;
import java.time.Duration;
import java.util.Base64;
import java.util.Map;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final String PAGINA = "file:///android_asset/www/index.html";
    static final String PERM = "android.permission.POST_NOTIFICATIONS";

    private ActivityController<MainActivity> ctl;
    private MainActivity act;
    private WebView web;
    private MainActivity.Ponte ponte;

    /**
     * Uses the package manager's launch intent, so the activity starts as the home screen opens
     * it, with no abrir extra.
     */
    static Intent doLauncher() {
        Context ctx = RuntimeEnvironment.getApplication();
        return ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
    }

    /**
     * Expects the content view's first child to be a ViewGroup whose first child is the WebView;
     * any other layout makes these casts throw.
     */
    static WebView webDe(MainActivity act) {
        return (WebView) ((ViewGroup) ((ViewGroup) act.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    }

    private void abre(Intent it) {
        ctl = Robolectric.buildActivity(MainActivity.class, it).setup();
        act = ctl.get();
        web = webDe(act);
        ponte = (MainActivity.Ponte) shadowOf(web).getJavascriptInterface("BestApp");
    }

    private String js() { return shadowOf(web).getLastEvaluatedJavascript(); }

    private void paginaTerminou() {
        // Calls onPageFinished by hand, then advances the main looper 500 ms so anything the
        // activity queued in that time runs before the assertions.
        shadowOf(web).getWebViewClient().onPageFinished(web, PAGINA);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private boolean link(String url) {
        // Builds a main-frame GET request with a gesture for the URL; the return value says
        // whether the client took the load away from the WebView.
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        });
    }

    @Test
    public void inicioCarregaAPaginaEmpacotada() throws Exception {
        abre(doLauncher());
        assertEquals(PAGINA, shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(web.getSettings().getDomStorageEnabled());
        try (InputStream in = act.getAssets().open("www/index.html")) {
            assertTrue(new String(in.readAllBytes(), "UTF-8").contains("BestApp"));
        }
    }

    @Test
    public void permissaoDeNotificacao() {
        abre(doLauncher());
        assertEquals("{\"versao\":1,\"permissao\":\"pedir\"}", ponte.info());
        ponte.pedirPermissao();
        assertArrayEquals(new String[]{PERM}, shadowOf(act).getLastRequestedPermission().requestedPermissions);
        shadowOf(act.getPackageManager()).setShouldShowRequestPermissionRationale(PERM, true);
        assertTrue(ponte.info().contains("pedir")); // o sistema ainda mostra o diálogo
        shadowOf(act.getPackageManager()).setShouldShowRequestPermissionRationale(PERM, false);
        // A denial once no rationale is left reaches the page as negada.
        act.onRequestPermissionsResult(7, new String[]{PERM}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("window.notifPermissao&&window.notifPermissao('negada')", js());

        shadowOf(act.getApplication()).grantPermissions(PERM); // concedida nas Configurações
        // Pausing and resuming rechecks the permission granted outside the app and tells the page
        // ok.
        ctl.pause().resume();
        assertEquals("window.notifPermissao&&window.notifPermissao('ok')", js());
        shadowOf(act.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        ponte.pedirPermissao(); // sem diálogo: só avisa
        assertEquals("window.notifPermissao&&window.notifPermissao('negada')", js());

        ponte.abrirConfiguracoes();
        Intent i = shadowOf(act).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, i.getAction());
        assertEquals("com.cyvetor.app", i.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void toqueNoLembreteAbreOPlanoUmaVez() {
        abre(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("abrir", "plano"));
        assertFalse(js().contains("abrirDoLembrete")); // espera a página
        paginaTerminou();
        assertEquals("window.abrirDoLembrete&&window.abrirDoLembrete('plano')", js());
        // A marker script shows that a second page finish evaluates nothing new, so the reminder
        // target is delivered once.
        web.evaluateJavascript("marca", null);
        paginaTerminou();
        assertEquals("marca", js());
        // An abrir value containing a quote, sent to the already-open activity, leaves the last
        // script unchanged, so no new abrirDoLembrete call is made.
        act.onNewIntent(new Intent().putExtra("abrir", "pla'no1")); // app já aberto
        assertEquals("window.abrirDoLembrete&&window.abrirDoLembrete('plano')", js());
    }

    @Test
    public void voltarPerguntaAPaginaDepoisOHistorico() {
        abre(doLauncher());
        act.onBackPressed();
        // Back first asks the page through voltarApp; an answer of "true" means the page handled
        // it.
        assertEquals("(window.voltarApp&&window.voltarApp())||false", js());
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        shadowOf(web).setCanGoBack(true);
        act.onBackPressed();
        // When the page answers false, back uses the WebView history if there is any (one goBack,
        // and the activity stays open); otherwise it finishes the activity.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(act.isFinishing());
        shadowOf(web).setCanGoBack(false);
        act.onBackPressed();
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(act.isFinishing());
    }

    @Test
    public void linksDeForaVaoParaOutroApp() {
        abre(doLauncher());
        // The asset URL stays in the WebView (false), and other URLs are handed to an ACTION_VIEW
        // intent.
        assertFalse(link("file:///android_asset/www/index.html#plano"));
        assertTrue(link("https://exemplo.com/edital"));
        Intent i = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("https://exemplo.com/edital", i.getDataString());
        // With checkActivities on, Robolectric throws when no app resolves the intent; link still
        // returns true, so the activity absorbs that case.
        shadowOf(act.getApplication()).checkActivities(true); // nenhum app abre
        assertTrue(link("geo:0,0"));
    }

    @Test
    public void recriarRestauraAWebView() {
        abre(doLauncher());
        shadowOf(web).pushEntryToHistory(PAGINA + "#plano");
        // The new WebView loads the history entry pushed earlier rather than the start page.
        ctl.recreate();
        WebView nova = webDe(ctl.get());
        assertNotSame(web, nova);
        assertEquals(PAGINA + "#plano", shadowOf(nova).getLastLoadedUrl()); // não recarrega o início
    }

    @After
    public void semConta() { ShadowCredentialManager.reset(); }

    private JSONObject retornoGoogle(String clientId) throws Exception {
        abre(doLauncher());
        ponte.entrarGoogle(clientId);
        shadowOf(Looper.getMainLooper()).idle();
        // The callback argument is a JSON string literal holding a JSON object. The prefix and the
        // closing parenthesis are stripped, JSONTokener unquotes the string and JSONObject parses
        // it.
        String js = js(), p = "window.googleRetorno&&window.googleRetorno(";
        assertTrue(js.startsWith(p));
        return new JSONObject((String) new JSONTokener(js.substring(p.length(), js.length() - 1)).nextValue());
    }

    @Test
    public void googleComContaDevolveOToken() throws Exception {
        ShadowCredentialManager.cadastrarConta("ana@exemplo.com");
        String token = retornoGoogle("123.apps.googleusercontent.com").getString("idToken");
        // The token's middle segment is base64url JSON whose aud is the client id passed in and
        // whose email is the account.
        JSONObject corpo = new JSONObject(new String(Base64.getUrlDecoder().decode(token.split("\\.")[1]), "UTF-8"));
        assertEquals("123.apps.googleusercontent.com", corpo.getString("aud"));
        assertEquals("ana@exemplo.com", corpo.getString("email"));
    }

    @Test
    public void googleErros() throws Exception {
        // No account gives semconta, an empty client id gives falha, and a closed sheet gives
        // cancelado.
        assertEquals("semconta", retornoGoogle("123.apps.googleusercontent.com").getString("erro"));
        assertEquals("falha", retornoGoogle("").getString("erro"));
        ShadowCredentialManager.cadastrarConta("ana@exemplo.com");
        ShadowCredentialManager.fecharFolha();
        assertEquals("cancelado", retornoGoogle("123.apps.googleusercontent.com").getString("erro"));
    }
}
