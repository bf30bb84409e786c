/*
 * Starts the app the way the launcher would, under Robolectric, as a single JUnit test run from
 * main. It prints the URL the WebView loaded and what the BestApp bridge's info() returns, and
 * asserts nothing.
 */
package com.cyvetor.app;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Início do app sob o Robolectric (não é um teste): abre a MainActivity como o launcher e mostra a página e a ponte. */
@RunWith(RobolectricTestRunner.class)
public class Inicio {
    public static void main(String[] args) {
        // The exit code is 0 only when the run succeeded, so a script can tell whether the
        // activity started.
        System.exit(JUnitCore.runClasses(Inicio.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void abre() {
        WebView web = MainActivityTest.webDe(Robolectric.buildActivity(MainActivity.class, MainActivityTest.doLauncher()).setup().get());
        System.out.println("Página carregada: " + shadowOf(web).getLastLoadedUrl());
        System.out.println("BestApp.info(): " + ((MainActivity.Ponte) shadowOf(web).getJavascriptInterface("BestApp")).info());
    }
}
