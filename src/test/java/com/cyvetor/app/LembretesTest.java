/*
 * Exercises the study reminders under Robolectric. Each test opens the launcher activity, then
 * drives the BestApp bridge (configurar, estudou, testar) or sends broadcasts straight to
 * LembreteReceiver. It then inspects the shadow AlarmManager and NotificationManager. Alarms are
 * told apart by the "tipo" extra ("manha" or "noite") saved in their PendingIntent. Notifications
 * are told apart by id: 10 for morning, 11 for evening and 12 for the test one. Times are taken
 * from the local clock at the whole minute, so expected trigger times compare exactly with what
 * configurar schedules.
 */
package com.cyvetor.app;

import static java.util.Calendar.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class LembretesTest {
    private Context ctx;
    private MainActivity.Ponte ponte;

    @Before
    public void abre() {
        MainActivity act = Robolectric.buildActivity(MainActivity.class, MainActivityTest.doLauncher()).setup().get();
        ctx = act.getApplication();
        ponte = (MainActivity.Ponte) shadowOf(MainActivityTest.webDe(act)).getJavascriptInterface("BestApp");
    }

    /** Agora mais min minutos, no minuto cheio. */
    private static Calendar emMinutos(int min) {
        Calendar c = Calendar.getInstance();
        c.add(MINUTE, min);
        c.set(SECOND, 0);
        c.set(MILLISECOND, 0);
        return c;
    }

    /**
     * Locale.US keeps the digits ASCII, so 9:05 becomes "09:05", the form that hora and noiteHora
     * receive.
     */
    private static String hhmm(Calendar c) { return String.format(Locale.US, "%02d:%02d", c.get(HOUR_OF_DAY), c.get(MINUTE)); }

    /**
     * Gives the local date dias days from today as yyyy-MM-dd, the key format for msgs and
     * estudou; 0 is today and -1 is yesterday.
     */
    private static String data(int dias) {
        Calendar c = Calendar.getInstance();
        c.add(DATE, dias);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.getTime());
    }

    /**
     * Returns the first scheduled alarm whose PendingIntent carries this tipo extra; null means
     * none is scheduled, which the cancel tests rely on.
     */
    private ScheduledAlarm alarme(String tipo) {
        for (ScheduledAlarm a : shadowOf(ctx.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if (tipo.equals(shadowOf(a.operation).getSavedIntent().getStringExtra("tipo"))) return a;
        }
        return null;
    }

    private Notification notificacao(int id) {
        // Drains the main looper first, so a broadcast just sent has reached the receiver before
        // the notification is looked up; the result is null if nothing was posted with this id.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(ctx.getSystemService(NotificationManager.class)).getNotification(id);
    }

    private String texto(int id) { return notificacao(id).extras.getString(Notification.EXTRA_TEXT); }

    /** O alarme de um tipo chegando ao receiver, como o AlarmManager o entrega. */
    private void dispara(String tipo) {
        ctx.sendBroadcast(new Intent(ctx, LembreteReceiver.class).setAction(Lembretes.ACAO).putExtra("tipo", tipo));
    }

    @Test
    public void configurarProgramaManhaENoite() {
        // Both times are a few minutes ahead, so neither rolls over to tomorrow, and each alarm
        // must trigger exactly at its whole minute.
        Calendar manha = emMinutos(2), noite = emMinutos(3);
        ponte.configurar("{\"ativo\":true,\"hora\":\"" + hhmm(manha) + "\",\"noiteHora\":\"" + hhmm(noite) + "\"}");
        ScheduledAlarm a = alarme("manha");
        assertEquals(manha.getTimeInMillis(), a.triggerAtTime);
        Intent it = shadowOf(a.operation).getSavedIntent();
        assertEquals(Lembretes.ACAO, it.getAction());
        assertEquals(LembreteReceiver.class.getName(), it.getComponent().getClassName());
        assertEquals(noite.getTimeInMillis(), alarme("noite").triggerAtTime);
    }

    @Test
    public void horarioPassadoOuInvalido() {
        TimeZone fuso = TimeZone.getDefault();
        // Um fuso com segundos deixa o relógio local a 15 s do próximo minuto
        TimeZone.setDefault(new SimpleTimeZone((int) (45_000 - System.currentTimeMillis() % 60_000), "teste"));
        // passou is two minutes back and quase is the next whole minute, about 15 s away. Both are
        // expected a day later, the second because it falls inside the 30 s margin.
        Calendar passou = emMinutos(-2), quase = emMinutos(1);
        ponte.configurar("{\"ativo\":true,\"hora\":\"" + hhmm(passou) + "\",\"noiteHora\":\"" + hhmm(quase) + "\"}");
        passou.add(DATE, 1);
        quase.add(DATE, 1);
        assertEquals(passou.getTimeInMillis(), alarme("manha").triggerAtTime); // já passou: amanhã
        assertEquals(quase.getTimeInMillis(), alarme("noite").triggerAtTime); // a 30 s ou menos: amanhã
        // An hora with no minutes part still schedules the morning alarm, which the test expects
        // at 21:30.
        ponte.configurar("{\"ativo\":true,\"hora\":\"21\"}");
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(alarme("manha").triggerAtTime);
        assertEquals("21:30", hhmm(c));
        TimeZone.setDefault(fuso);
    }

    @Test
    public void desligarCancelaEJsonInvalidoNaoMuda() {
        ponte.configurar("{\"ativo\":true,\"noite\":false}");
        assertNotNull(alarme("manha"));
        assertNull(alarme("noite"));
        // Truncated JSON must change nothing: the morning alarm stays and the saved ativo flag is
        // still true.
        ponte.configurar("{\"ativo\":");
        assertNotNull(alarme("manha"));
        assertTrue(Lembretes.prefs(ctx).getBoolean("ativo", false));
        ponte.configurar("{\"ativo\":false}");
        assertNull(alarme("manha"));
        assertNull(alarme("noite"));
    }

    @Test
    public void alarmeDaManhaMostraOLembreteEReprograma() {
        // The message keyed by today's date becomes the notification text, and the name goes into
        // the title.
        ponte.configurar("{\"ativo\":true,\"nome\":\"Ana\",\"msgs\":{\"" + data(0) + "\":\"Hoje: crase e regência\"}}");
        ScheduledAlarm a = alarme("manha");
        shadowOf(ctx.getSystemService(AlarmManager.class)).fireAlarm(a);
        Notification n = notificacao(10);
        assertEquals("Bom dia, Ana! Vamos estudar hoje?", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Hoje: crase e regência", n.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(alarme("manha")); // o do dia seguinte
    }

    @Test
    public void manhaSemMensagemDoDiaUsaAsProprias() {
        // Only tomorrow has a message, so today's text comes from the built-in pool of five and
        // the title has no name.
        ponte.configurar("{\"ativo\":true,\"msgs\":{\"" + data(1) + "\":\"Amanhã\"}}");
        dispara("manha");
        String[] pool = {
            "Hoje é dia de estudar! Um simulado rápido já faz diferença.",
            "Bora treinar? Cada questão de hoje é um passo a mais rumo à aprovação.",
            "Constância vence talento. Reserve um tempinho para estudar hoje.",
            "Sua vaga está sendo disputada agora. Que tal começar o dia com algumas questões?",
            "Revise seus erros hoje: é onde estão os pontos mais fáceis de ganhar."
        };
        // The entry is chosen by day of year mod 5: day 37 gives index 2, the "Constância vence
        // talento" line.
        assertEquals(pool[Calendar.getInstance().get(DAY_OF_YEAR) % 5], texto(10));
        assertEquals("Bom dia! Vamos estudar hoje?", notificacao(10).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void desligadoNaoMostraNada() {
        ponte.configurar("{\"ativo\":false}");
        dispara("manha");
        dispara("noite");
        assertNull(notificacao(10));
        assertNull(notificacao(11));
    }

    @Test
    public void estudouPulaANoiteDeHojeEContaASequencia() {
        ponte.configurar("{\"ativo\":true}");
        // A record for today (streak 4) makes tonight's reminder be skipped.
        ponte.estudou(data(0), 4);
        dispara("noite");
        assertNull(notificacao(11));
        // Yesterday's record keeps the 3-day streak alive tonight, so the evening text names it.
        ponte.estudou(data(-1), 3); // o registro de ontem, lido hoje
        dispara("noite");
        assertEquals("Sua sequência de 3 dias está esperando. 10 questões rapidinhas já mantêm o ritmo.", texto(11));
    }

    @Test
    public void noiteSemSequenciaValidaUsaOTextoGeral() {
        ponte.configurar("{\"ativo\":true}");
        // A record from two days ago no longer counts as a streak, so the general evening text is
        // shown.
        ponte.estudou(data(-2), 5);
        dispara("noite");
        assertEquals("Ainda dá tempo! Que tal 10 questões rapidinhas antes de dormir?", texto(11));
    }

    @Test
    public void bootEAtualizacaoReprogramam() {
        // Writes the prefs directly instead of through configurar, so no alarm exists until a
        // broadcast reschedules from the saved settings.
        Lembretes.prefs(ctx).edit().putBoolean("ativo", true).apply(); // configuração salva, alarmes perdidos
        ctx.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(alarme("manha"));
        assertNotNull(alarme("noite"));
        // Turning noite off in prefs and then sending ACTION_MY_PACKAGE_REPLACED shows that the
        // reschedule rereads the settings and drops the evening alarm.
        Lembretes.prefs(ctx).edit().putBoolean("noite", false).apply();
        ctx.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(alarme("noite"));
    }

    @Test
    public void testarMostraNotificacaoQueAbreOPlano() {
        // testar posts at once with id 12, and tapping it opens MainActivity with abrir=plano.
        ponte.testar("Bom dia!", "Teste");
        Notification n = notificacao(12);
        assertEquals("Teste", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(Lembretes.CANAL, n.getChannelId());
        assertEquals(R.drawable.ic_notif, n.getSmallIcon().getResId());
        Intent toque = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), toque.getComponent().getClassName());
        assertEquals("plano", toque.getStringExtra("abrir"));
    }
}
