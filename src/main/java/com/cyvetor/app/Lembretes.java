/*
 * Schedules two daily reminder alarms, morning and evening, from settings kept in the "lembretes"
 * SharedPreferences, and builds the notification when one fires. agendar reads those settings and
 * hands each slot to programa, which cancels that slot's alarm and, when a time is given, arms a
 * single one-shot alarm for its next occurrence. When the alarm fires, LembreteReceiver calls
 * disparar and then agendar again, so each alarm is re-armed for the following day. disparar picks
 * the title and text from the stored name, last study date, streak and per-day messages, and
 * mostrar posts the result.
 */
package com.cyvetor.app;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Lembrete diário de estudo (alarme do Android). O horário, o nome e as mensagens do dia são
 * enviados pela ponte do JS; aqui programamos os alarmes e mostramos a notificação.
 * A notificação aparece mesmo com o app FECHADO.
 */
public final class Lembretes {
    private Lembretes() {}

    static final String CANAL = "estudo";
    static final String ACAO = "com.cyvetor.app.LEMBRETE";
    /**
     * Distinct request codes keep the two PendingIntents apart, so cancelling or rescheduling one
     * slot never touches the other.
     */
    private static final int REQ_MANHA = 1, REQ_NOITE = 2;

    static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences("lembretes", Context.MODE_PRIVATE);
    }

    /**
     * The local-time date string is the key compared with the stored "estudou" date and used to
     * look up "msgs".
     */
    static String hoje() { return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Calendar.getInstance().getTime()); }

    /** (Re)programa os alarmes de manhã e de noite conforme a configuração salva. */
    static void agendar(Context ctx) {
        SharedPreferences p = prefs(ctx);
        boolean ativo = p.getBoolean("ativo", false);
        // A null time tells programa to cancel the slot without rescheduling, which is how turning
        // reminders off clears both alarms.
        String hManha = ativo ? p.getString("manha", "07:30") : null;
        programa(ctx, REQ_MANHA, "manha", hManha);
        // The evening slot needs both the global switch and its own "noite" flag.
        String hNoite = (ativo && p.getBoolean("noite", true)) ? p.getString("noiteHora", "20:00") : null;
        programa(ctx, REQ_NOITE, "noite", hNoite);
    }

    private static PendingIntent pendingIntent(Context ctx, int req, String tipo) {
        Intent it = new Intent(ctx, LembreteReceiver.class).setAction(ACAO).putExtra("tipo", tipo);
        return PendingIntent.getBroadcast(ctx, req, it, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static void programa(Context ctx, int req, String tipo, String hhmm) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        PendingIntent pi = pendingIntent(ctx, req, tipo);
        // Cancelling first means a changed time or a disabled slot never leaves the old alarm
        // behind.
        am.cancel(pi); // limpa o anterior
        if (hhmm == null) return; // desligado
        int h = 7, mi = 30;
        // On bad input, only the fields that failed keep their defaults: "21" splits to ["21"], so
        // h becomes 21, x[1] throws, and mi stays 30, giving 21:30.
        try { String[] x = hhmm.split(":"); h = Integer.parseInt(x[0]); mi = Integer.parseInt(x[1]); } catch (Exception e) {}
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, h);
        cal.set(Calendar.MINUTE, mi);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // A time already past, or less than 30 s ahead, moves to tomorrow. At 20:00:10 with
        // "20:00", the alarm is set for 20:00 the next day.
        if (cal.getTimeInMillis() <= System.currentTimeMillis() + 30_000) cal.add(Calendar.DATE, 1);
        // inexato = não exige permissão "alarmes exatos"; suficiente para um lembrete para estudar
        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pi);
    }

    /** Chamado pelo receiver quando o alarme dispara: mostra a notificação conforme o caso. */
    static void disparar(Context ctx, String tipo) {
        SharedPreferences p = prefs(ctx);
        if (!p.getBoolean("ativo", false)) return; // desligado no meio tempo
        String hoje = hoje();
        String nome = p.getString("nome", "");
        String nm = nome.isEmpty() ? "" : ", " + nome;
        String titulo, texto;
        if ("noite".equals(tipo)) {
            if (hoje.equals(p.getString("estudou", ""))) return; // já estudou hoje
            Calendar ontem = Calendar.getInstance();
            ontem.add(Calendar.DATE, -1);
            String dOntem = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(ontem.getTime());
            // The streak counts only if the last study day was yesterday; otherwise it is treated
            // as broken and becomes 0.
            int seq = dOntem.equals(p.getString("estudou", "")) ? p.getInt("seq", 0) : 0;
            titulo = "Já estudou hoje" + nm + "?";
            // With estudou set to yesterday and seq 3, the text reads "Sua sequência de 3 dias…".
            // A streak of 0 or 1 gets the generic prompt.
            texto = (seq >= 2) ? ("Sua sequência de " + seq + " dias está esperando. 10 questões rapidinhas já mantêm o ritmo.")
                               : "Ainda dá tempo! Que tal 10 questões rapidinhas antes de dormir?";
        } else {
            String msg = null;
            // "msgs" maps ISO dates to texts. A missing key yields null, and malformed JSON is
            // swallowed, leaving msg null too.
            try { msg = new JSONObject(p.getString("msgs", "{}")).optString(hoje, null); } catch (Exception e) {}
            String[] pool = {
                "Hoje é dia de estudar! Um simulado rápido já faz diferença.",
                "Bora treinar? Cada questão de hoje é um passo a mais rumo à aprovação.",
                "Constância vence talento. Reserve um tempinho para estudar hoje.",
                "Sua vaga está sendo disputada agora. Que tal começar o dia com algumas questões?",
                "Revise seus erros hoje: é onde estão os pontos mais fáceis de ganhar."
            };
            titulo = "Bom dia" + nm + "! Vamos estudar hoje?";
            // Without a message for today, the pool rotates by day of year: day 45 gives 45 % 5 =
            // 0, the first text.
            texto = (msg != null && !msg.isEmpty()) ? msg : pool[Calendar.getInstance().get(Calendar.DAY_OF_YEAR) % pool.length];
        }
        // Different ids, 10 and 11, let the evening notification coexist with the morning one
        // instead of replacing it.
        mostrar(ctx, "noite".equals(tipo) ? 11 : 10, titulo, texto);
    }

    /** Cria o canal (Android 8+) e mostra a notificação na bandeja, abrindo o plano no app ao tocar. */
    static void mostrar(Context ctx, int id, String titulo, String texto) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        // On Android 8+, the channel must exist before posting. It is created only if it is
        // absent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm.getNotificationChannel(CANAL) == null) {
            NotificationChannel ch = new NotificationChannel(CANAL, "Lembretes de estudo", NotificationManager.IMPORTANCE_DEFAULT);
            ch.setDescription("Lembrete diário para seguir o seu plano de estudos");
            nm.createNotificationChannel(ch);
        }
        Intent toque = new Intent(ctx, MainActivity.class)
                .putExtra("abrir", "plano")
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Both reminders share request code 20, so the tap intent, which opens "plano", is the
        // same PendingIntent updated in place.
        PendingIntent pi = PendingIntent.getActivity(ctx, 20, toque, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? new Notification.Builder(ctx, CANAL) : new Notification.Builder(ctx);
        b.setSmallIcon(R.drawable.ic_notif)
         .setColor(0xFF0E6B53) // verde do app
         .setContentTitle(titulo)
         .setContentText(texto)
         .setStyle(new Notification.BigTextStyle().bigText(texto))
         .setContentIntent(pi)
         .setAutoCancel(true);
        // Any SecurityException thrown by notify is swallowed, so the call returns without showing
        // anything.
        try { nm.notify(id, b.build()); } catch (SecurityException ignored) {}
    }
}
