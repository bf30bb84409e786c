package com.cyvetor.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Início do app sob o Robolectric (não é um teste): abre a MainActivity como o launcher e mostra a página e a ponte. */
@RunWith(RobolectricTestRunner.class)
public class Inicio {
    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(Inicio.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void abre() {
        Context ctx = RuntimeEnvironment.getApplication();
        MainActivity act = Robolectric.buildActivity(MainActivity.class,
                ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName())).setup().get();
        WebView web = (WebView) ((ViewGroup) ((ViewGroup) act.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        System.out.println("Página carregada: " + shadowOf(web).getLastLoadedUrl());
        System.out.println("BestApp.info(): " + ((MainActivity.Ponte) shadowOf(web).getJavascriptInterface("BestApp")).info());
    }
}
