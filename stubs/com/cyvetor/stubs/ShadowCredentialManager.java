/*
 * Answers CredentialManager.getCredential from static test state. A closed sheet gives a
 * user-cancelled error, no account gives a no-credential error, and otherwise it returns a Google
 * ID token credential built from the account and the requested client id.
 */
package com.cyvetor.stubs;

import android.content.Context;
import android.credentials.Credential;
import android.credentials.CredentialManager;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.os.CancellationSignal;
import android.os.OutcomeReceiver;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.util.Base64;
import java.util.concurrent.Executor;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in (stubs/): o serviço de credenciais do aparelho, como shadow do Robolectric de
 * android.credentials.CredentialManager. Sem conta Google, não há credencial; com a conta que o
 * teste cadastra, devolve um ID token feito da conta e do client id pedido; se o teste fecha a
 * folha, o usuário cancelou. Responde pelo executor de quem chamou, como o serviço real.
 */
@Implements(value = CredentialManager.class, minSdk = 34)
public class ShadowCredentialManager {
    private static String conta; // a conta Google do aparelho
    private static boolean fechaFolha; // o usuário fecha a folha de escolha

    public static void cadastrarConta(String email) { conta = email; }

    public static void fecharFolha() { fechaFolha = true; }

    public static void reset() { conta = null; fechaFolha = false; }

    /**
     * The CancellationSignal is ignored here, while the platform service lets the caller cancel
     * the request.
     */
    @Implementation
    protected void getCredential(Context ctx, GetCredentialRequest req, CancellationSignal cancela, Executor ex,
            OutcomeReceiver<GetCredentialResponse, GetCredentialException> volta) {
        if (fechaFolha) {
            ex.execute(() -> volta.onError(new GetCredentialException(GetCredentialException.TYPE_USER_CANCELED, "fechou")));
        } else if (conta == null) {
            ex.execute(() -> volta.onError(new GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "sem conta")));
        } else {
            String cliente = GetSignInWithGoogleOption.createFrom(
                    req.getCredentialOptions().get(0).getCredentialRetrievalData()).getServerClientId();
            Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
            // JWT sem assinatura: cabeçalho.corpo.
            String token;
            try {
                token = b64.encodeToString("{\"alg\":\"none\"}".getBytes()) + "." + b64.encodeToString(new JSONObject()
                        .put("aud", cliente).put("sub", conta).put("email", conta).toString().getBytes()) + ".";
            } catch (Exception e) { throw new RuntimeException(e); }
            Credential cred = new Credential(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL,
                    new GoogleIdTokenCredential.Builder().setId(conta).setIdToken(token).build().getData());
            ex.execute(() -> volta.onResult(new GetCredentialResponse(cred)));
        }
    }
}
