package com.cyvetor.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Disparado pelo AlarmManager no horário do lembrete e após o boot ou a atualização do app. */
public class LembreteReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context ctx, Intent intent) {
        String acao = intent.getAction();
        // Alarms fire only once, so each delivery must schedule the next day itself; boot and app
        // updates clear all alarms.
        if (Lembretes.ACAO.equals(acao)) {
            Lembretes.disparar(ctx, intent.getStringExtra("tipo"));
            Lembretes.agendar(ctx); // reprograma o do dia seguinte
        } else if (Intent.ACTION_BOOT_COMPLETED.equals(acao)
                || Intent.ACTION_MY_PACKAGE_REPLACED.equals(acao)) {
            Lembretes.agendar(ctx); // os alarmes se perdem no boot/reinstalação
        }
    }
}
