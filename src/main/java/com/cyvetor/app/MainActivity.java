package com.cyvetor.app;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.provider.Settings;
import android.view.WindowInsets;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import org.json.JSONObject;

/**
 * Casca nativa do app: uma WebView que carrega o index.html empacotado em assets/www/.
 * Os dados do usuário ficam no localStorage da WebView.
 */
public class MainActivity extends Activity {

    private WebView web;
    private String abrirPendente = null; // destino a abrir no app (vindo do lembrete na notificação)
    /**
     * This is set on every page finish. Until then, a pending destination waits for
     * onPageFinished.
     */
    private boolean carregou = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        web = new WebView(this);
        // Same color as the root, so nothing flashes before the page draws.
        web.setBackgroundColor(0xFF0B4A3A);

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);           // localStorage
        s.setDatabaseEnabled(true);
        s.setAllowFileAccess(true);
        s.setMediaPlaybackRequiresUserGesture(false);

        // Methods marked @JavascriptInterface become window.BestApp in the page. They run on a
        // WebView background thread, which is why several switch to runOnUiThread.
        web.addJavascriptInterface(new Ponte(), "BestApp"); // acesso a recursos nativos (ex.: Google)

        if (getIntent() != null) abrirPendente = getIntent().getStringExtra("abrir");

        // Página interna abre dentro do app; qualquer outro link abre fora (navegador etc.).
        web.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView v, String url) {
                carregou = true;
                // The delay gives page scripts time to define window.abrirDoLembrete.
                // abrirPendente is cleared after use, so later page loads don't repeat it.
                v.postDelayed(() -> abrirSePreciso(), 400); // aguarda o app terminar de montar
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
                Uri u = req.getUrl();
                String sc = u.getScheme();
                // Only file: URLs stay in the WebView. Other schemes go to an external app, and if
                // no app handles them the tap is dropped.
                if ("file".equals(sc)) return false; // navega pelas páginas do app
                try { startActivity(new Intent(Intent.ACTION_VIEW, u)); } catch (Exception ignored) {}
                return true; // bloqueia e manda ao app externo
            }
        });

        // Aplica as margens das barras do sistema, do recorte da tela e do teclado como padding da raiz.
        FrameLayout raiz = new FrameLayout(this);
        raiz.setBackgroundColor(0xFF0B4A3A);
        raiz.addView(web, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        raiz.setOnApplyWindowInsetsListener((v, ins) -> {
            int top, bottom, left, right;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets sb = ins.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                Insets ime = ins.getInsets(WindowInsets.Type.ime());
                top = sb.top; left = sb.left; right = sb.right;
                // The larger of nav bar and keyboard wins, so content sits above whichever is
                // taller.
                bottom = Math.max(sb.bottom, ime.bottom); // sobe acima do teclado quando ele está aberto
            } else {
                top = ins.getSystemWindowInsetTop(); bottom = ins.getSystemWindowInsetBottom();
                left = ins.getSystemWindowInsetLeft(); right = ins.getSystemWindowInsetRight();
            }
            v.setPadding(left, top, right, bottom);
            return ins;
        });
        setContentView(raiz);
        if (savedInstanceState != null) {
            // Restoring keeps the WebView history after recreation instead of reloading the start
            // page.
            web.restoreState(savedInstanceState);
        } else {
            web.loadUrl("file:///android_asset/www/index.html");
        }
    }

    @Override
    protected void onNewIntent(Intent intent) { // app já aberto e o usuário tocou no lembrete
        super.onNewIntent(intent);
        // Only intents carrying "abrir" replace the destination. If the page hasn't finished
        // loading, onPageFinished opens it later.
        if (intent != null && intent.getStringExtra("abrir") != null) {
            abrirPendente = intent.getStringExtra("abrir");
            abrirSePreciso();
        }
    }

    private void abrirSePreciso() {
        if (abrirPendente == null || !carregou || web == null) return;
        // Only a–z survive, so the value can't close the quoted JS string below. For example,
        // "pla'no1" becomes "plano".
        String dest = abrirPendente.replaceAll("[^a-z]", "");
        // The destination is cleared before running, so each tap opens once.
        abrirPendente = null;
        web.evaluateJavascript("window.abrirDoLembrete&&window.abrirDoLembrete('" + dest + "')", null);
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        web.saveState(out);
    }

    @Override
    public void onBackPressed() {
        // Volta primeiro dentro do app (fecha modal / volta de aba) e só sai do app quando não há nada a voltar.
        web.evaluateJavascript("(window.voltarApp&&window.voltarApp())||false", value -> {
            // The callback receives a JSON-encoded result, so only the text "true" means the page
            // handled back. Otherwise WebView history comes next, then leaving the app.
            if (!"true".equals(value)) {
                if (web.canGoBack()) web.goBack();
                else MainActivity.super.onBackPressed();
            }
        });
    }

    /** Ponte nativa: acesso a recursos que o WebView não entrega (ex.: Login com o Google). */
    public class Ponte {
        @JavascriptInterface
        public String info() { // o JS chama para saber qual versão da ponte está instalada
            // The JSON is built by hand; permissao() returns only ok, pedir or negada, so nothing
            // needs escaping.
            return "{\"versao\":1,\"permissao\":\"" + permissao() + "\"}";
        }

        @JavascriptInterface
        public void pedirPermissao() { // mostra o diálogo de permissão (ou avisa se já tem)
            runOnUiThread(() -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && checkSelfPermission(PERM) != PackageManager.PERMISSION_GRANTED) {
                    // This is saved before asking, so permissao() can tell "never asked" from
                    // "denied for good".
                    Lembretes.prefs(MainActivity.this).edit().putBoolean("pediu", true).apply();
                    // Every result code leads to the same status report in
                    // onRequestPermissionsResult.
                    requestPermissions(new String[]{PERM}, 7);
                } else {
                    avisaPermissao();
                }
            });
        }

        @JavascriptInterface
        public void abrirConfiguracoes() { // leva o usuário à tela de notificações do app
            runOnUiThread(() -> {
                try {
                    Intent i;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        i = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                    } else {
                        i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:" + getPackageName()));
                    }
                    startActivity(i);
                } catch (Exception ignored) {}
            });
        }

        @JavascriptInterface
        public void configurar(String json) {
            // Invalid JSON leaves prefs and alarms untouched. Missing fields become off, 07:30,
            // night on at 20:00.
            try {
                JSONObject j = new JSONObject(json);
                // "msgs" is stored as JSON text; anything that is not an object becomes "{}".
                Lembretes.prefs(MainActivity.this).edit()
                    .putBoolean("ativo", j.optBoolean("ativo", false))
                    .putString("manha", j.optString("hora", "07:30"))
                    .putBoolean("noite", j.optBoolean("noite", true))
                    .putString("noiteHora", j.optString("noiteHora", "20:00"))
                    .putString("nome", j.optString("nome", ""))
                    .putString("msgs", j.optJSONObject("msgs") == null ? "{}" : j.optJSONObject("msgs").toString())
                    .apply();
                // apply() updates the in-memory prefs immediately, so agendar reads the new
                // values.
                Lembretes.agendar(MainActivity.this); // reprograma os alarmes já
            } catch (Exception ignored) {}
        }

        @JavascriptInterface
        public void estudou(String dataISO, int seq) { // JS avisa que o usuário estudou hoje
            // dataISO must use the yyyy-MM-dd format of Lembretes.hoje, otherwise the night check
            // never matches it.
            Lembretes.prefs(MainActivity.this).edit().putString("estudou", dataISO).putInt("seq", seq).apply();
        }

        @JavascriptInterface
        public void testar(String titulo, String texto) {
            // Id 12 keeps test notifications apart from the real ones (10 and 11).
            Lembretes.mostrar(MainActivity.this, 12, titulo, texto);
        }

        /** Login com o Google (Credential Manager). Resultado volta pelo window.googleRetorno(json). */
        @JavascriptInterface
        public void entrarGoogle(String clientId) {
            runOnUiThread(() -> entrarComGoogle(clientId));
        }
    }

    private static final String PERM = Manifest.permission.POST_NOTIFICATIONS;

    /** "ok" (pode notificar) · "pedir" (aceitar mostra o diálogo do Android) · "negada" (só nas Configurações). */
    private String permissao() {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        boolean bloqueadas = (nm != null) && !nm.areNotificationsEnabled();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && checkSelfPermission(PERM) != PackageManager.PERMISSION_GRANTED) {
            // Já pediu e o Android agora recusa o diálogo => o usuário negou de vez (vai direto às Configurações).
            boolean jaPediu = Lembretes.prefs(this).getBoolean("pediu", false);
            boolean aindaPergunta = shouldShowRequestPermissionRationale(PERM);
            // pediu=false always gives "pedir". pediu=true with no rationale gives "negada".
            return (!jaPediu || aindaPergunta) ? "pedir" : "negada";
        }
        // Below API 33, or with the grant, notifications blocked in Settings still count as
        // "negada".
        return bloqueadas ? "negada" : "ok";
    }

    private void avisaPermissao() {
        if (web == null) return;
        // onResume also runs right after onCreate, before the page defines notifPermissao; the &&
        // guard skips the call then.
        web.evaluateJavascript("window.notifPermissao&&window.notifPermissao('" + permissao() + "')", null);
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] res) {
        super.onRequestPermissionsResult(code, perms, res);
        avisaPermissao(); // concedida/negada: o app atualiza o status
    }

    @Override
    protected void onResume() { // volta das Configurações (usuário reativou) → atualiza o status no app
        super.onResume();
        avisaPermissao();
    }

    private void entrarComGoogle(String clientId) {
        try {
            GetSignInWithGoogleOption opt = new GetSignInWithGoogleOption.Builder(clientId).build();
            GetCredentialRequest req = new GetCredentialRequest.Builder().addCredentialOption(opt).build();
            // Callback em thread PRINCIPAL: evaluateJavascript (WebView) só é confiável na main thread.
            android.os.Handler main = new android.os.Handler(android.os.Looper.getMainLooper());
            // Using main::post as the Executor delivers onResult and onError on the main looper.
            CredentialManager.create(this).getCredentialAsync(this, req, new CancellationSignal(),
                    main::post, new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                @Override public void onResult(GetCredentialResponse result) {
                    androidx.credentials.Credential cred = result.getCredential();
                    if (cred instanceof CustomCredential
                            && GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(cred.getType())) {
                        try {
                            // createFrom can throw on malformed data, which is reported as a
                            // generic failure.
                            String tok = GoogleIdTokenCredential.createFrom(((CustomCredential) cred).getData()).getIdToken();
                            retornoGoogle("idToken", tok);
                        } catch (Exception e) { retornoGoogle("erro", "falha"); }
                    } else {
                        retornoGoogle("erro", "falha");
                    }
                }
                @Override public void onError(GetCredentialException e) {
                    if (e instanceof GetCredentialCancellationException) retornoGoogle("erro", "cancelado");
                    else if (e instanceof NoCredentialException) retornoGoogle("erro", "semconta");
                    else retornoGoogle("erro", "falha:" + e.getType());
                }
            });
        } catch (Exception e) {
            retornoGoogle("erro", "falha");
        }
    }

    private void retornoGoogle(String chave, String valor) {
        try {
            String json = new JSONObject().put(chave, valor).toString();
            // The JSON object is quoted again, so the page receives a string it must parse. quote
            // escapes quotes and line breaks.
            final String js = "window.googleRetorno&&window.googleRetorno(" + JSONObject.quote(json) + ")";
            // Posting to the WebView keeps evaluateJavascript on its thread even when called from
            // the catch path.
            if (web != null) web.post(() -> web.evaluateJavascript(js, null));
        } catch (Exception ignored) {}
    }
}
