package com.example.audiobtbridge

import android.app.Notification
import android.content.pm.ApplicationInfo
import android.os.Bundle
import android.os.SystemClock
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification

/**
 * Captura notificações do celular e manda para o PC via Link.notifyPc().
 *
 * O serviço precisa ser habilitado manualmente nas configurações de acesso a
 * notificações (ver NotifyPrefs.openAccess). onListenerConnected/Disconnected
 * mantêm [instance] sincronizado com o estado real do serviço.
 */
class NotifyListener : NotificationListenerService() {

    override fun onListenerConnected() { instance = this }

    override fun onListenerDisconnected() {
        // Clear only if this is still the registered instance, so a late disconnect of an old
        // instance cannot null out a newer connected one.
        if (instance === this) instance = null
    }

    override fun onDestroy() {
        if (instance === this) instance = null
        super.onDestroy()
    }

    override fun onNotificationPosted(sbn: StatusBarNotification?) {
        val posted = sbn ?: return
        // Any failure is logged and swallowed, so one malformed notification does not take down
        // the listener.
        try { forward(posted) } catch (e: Exception) { CrashLog.record(this, "notificações", e) }
    }

    override fun onNotificationRemoved(sbn: StatusBarNotification?) {
        // Notificação removida: esquece a assinatura e a handle de resposta guardadas.
        sbn?.key?.let {
            synchronized(lastByKey) { lastByKey.remove(it) }
            ReplyStore.forget(it)
        }
    }

    private fun forward(s: StatusBarNotification) {
        // Skipping our own package keeps the bridge from forwarding its own status notifications
        // back to the PC.
        if (s.packageName == packageName) return          // ignora as nossas próprias notificações
        val app = this
        if (!NotifyPrefs.enabled(app) || !Link.ready) return
        // Só encaminha se o PC anunciou suporte (bit 8 de caps).
        if (Link.caps() and LinkProto.CAP_NOTIFY == 0) return

        // Fora chamadas, filtra notificações contínuas, de serviço em primeiro plano,
        // resumos de grupo, não removíveis, de categorias de sistema e de mídia.
        val n = s.notification
        val isCall = n.category == Notification.CATEGORY_CALL
        // Calls skip the flag, clearable, category and media filters below, so an ongoing call
        // notification still gets through.
        if (isCall) {
            // Chamada só é encaminhada se o usuário não desligou.
            if (!NotifyPrefs.calls(app)) return
        } else {
            if (n.flags and (Notification.FLAG_ONGOING_EVENT or Notification.FLAG_GROUP_SUMMARY
                or Notification.FLAG_FOREGROUND_SERVICE) != 0) return
            if (!s.isClearable) return
            if (n.category in SKIP_CATEGORIES) return
            if (n.extras.containsKey(Notification.EXTRA_MEDIA_SESSION)) return
        }

        val pkg = s.packageName
        // Recorded before the blocklist check, so blocked apps still show up in the seen list.
        NotifyPrefs.noteSeen(app, pkg)
        if (NotifyPrefs.blocked(app).contains(pkg)) return
        val extras = n.extras
        val title = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString()?.trim().orEmpty()
        // Mensagens de chat usam android.messages; outras notificações usam bigText/text.
        val msgs = extras.getParcelableArray(Notification.EXTRA_MESSAGES)
        // Only the last bundle in the array is read.
        val lastMsg = msgs?.lastOrNull() as? Bundle
        val body = (lastMsg?.getCharSequence("text")
            ?: extras.getCharSequence(Notification.EXTRA_BIG_TEXT)
            ?: extras.getCharSequence(Notification.EXTRA_TEXT))?.toString()?.trim().orEmpty()
        // With neither title nor body there is nothing to show.
        if (title.isEmpty() && body.isEmpty()) return
        // Mensagem de chat sem remetente não é encaminhada.
        if (lastMsg != null && lastMsg.getCharSequence("sender") == null &&
            lastMsg.get("sender_person") == null
        ) return
        // Eco da nossa própria resposta inline: descarta.
        if (ReplyStore.justSent(s.key, body)) return
        // Deduplica reentregas: texto idêntico, ou qualquer atualização de chamada
        // ou de notificação com FLAG_ONLY_ALERT_ONCE já vista.
        val sig = "$title\u0000$body".hashCode()
        synchronized(lastByKey) {
            val prev = lastByKey[s.key]
            // The first post for a key is always forwarded. Later posts with the same key are
            // dropped if the text is unchanged, or for calls and alert-once notifications even
            // when the text changed.
            if (prev != null &&
                (prev == sig || isCall || n.flags and Notification.FLAG_ONLY_ALERT_ONCE != 0)
            ) return
            lastByKey[s.key] = sig
            // Mantém o cache pequeno.
            val now = SystemClock.elapsedRealtime()
            // The whole map is cleared only when it exceeds 300 entries. When 301 keys are
            // present, every entry goes, so still-active notifications that repost are forwarded
            // again. The hourly branch only moves lastPrune.
            if (lastByKey.size > 300 || now - lastPrune > 60L * 60_000L) {
                lastPrune = now
                if (lastByKey.size > 300) lastByKey.clear()
            }
        }

        val appLabel = NotifyPrefs.label(app, pkg,
            extras.getParcelable<ApplicationInfo>("android.appInfo"))
        // Secret visibility blanks the text of normal notifications. The call text below ignores
        // it and checks only showText.
        val hidden = n.visibility == Notification.VISIBILITY_SECRET
        val text = when {
            isCall -> tr("Ligação") + if (body.isNotEmpty() && NotifyPrefs.showText(app)) " · $body" else ""
            !NotifyPrefs.showText(app) || hidden -> ""
            // Corta o texto em 600 caracteres.
            else -> body.take(600)
        }
        // Código de verificação achado no título ou no corpo, só se o texto pode ser mostrado.
        val code = if (!isCall && NotifyPrefs.codes(app) && NotifyPrefs.showText(app) && !hidden)
            OtpDetector.find(title, body) else null
        // Responder: a action inline que o próprio app expôs na notificação.
        val reply = if (!isCall && NotifyPrefs.reply(app)) ReplyStore.replyAction(n) else null
        // Aceitar/recusar a ligação pelo PC, só quando é chamada de telefone permitida.
        val callActions = if (isCall && Calls.wanted(app) && Calls.allowed(app)) {
            Calls.isPhoneCall(app, s.packageName)
        } else false
        // Botões só se o usuário deixou e o PC anunciou suporte (bit 0x20 de caps).
        val buttons = NotifyPrefs.buttons(app) && Link.caps() and LinkProto.CAP_ACTIONS != 0
        // Botões da mensagem; numa ligação com ações de chamada não entram.
        val extra = if (!callActions && buttons) ReplyStore.buttons(n) else emptyList()
        // A reply store entry is created only when the PC will get something clickable. Otherwise
        // key stays null and no button labels are sent.
        val key = when {
            reply != null || extra.isNotEmpty() || callActions && buttons ->
                ReplyStore.put(s.key, reply, extra, callActions && buttons)
            else -> null
        }
        val buttonLabels = (key?.let { ReplyStore.get(it) }?.titles) ?: emptyList()
        val icon = AppIcons.forPc(app, pkg)
        // The title is capped at 200 characters, and the body at 600 above.
        val sent = Link.notifyPc(appLabel, title.take(200), text, isCall, code, key,
            reply != null, buttonLabels, pkg, icon)
        // Ícone não entregue: avisa AppIcons.
        if (!sent && icon.isNotEmpty()) AppIcons.notSent(pkg)
    }

    /**
     * Shared by the posted and removed callbacks, which both lock on it.
     */
    private val lastByKey = HashMap<String, Int>()
    private var lastPrune = 0L

    companion object {
        private val SKIP_CATEGORIES = setOf(
            Notification.CATEGORY_PROGRESS, Notification.CATEGORY_TRANSPORT,
            Notification.CATEGORY_SERVICE, Notification.CATEGORY_SYSTEM,
            Notification.CATEGORY_STATUS, Notification.CATEGORY_NAVIGATION,
        )

        /** Instância viva do serviço, ou null se Android ainda não conectou/destruiu. */
        @Volatile var instance: NotifyListener? = null

        /** Remove a notificação do celular; erros são ignorados. */
        fun dismiss(sbnKey: String) {
            try { instance?.cancelNotification(sbnKey) } catch (_: Exception) {}
        }

        /** Notificação ainda ativa no celular com essa chave, ou null. */
        fun current(sbnKey: String): Notification? = try {
            instance?.getActiveNotifications(arrayOf(sbnKey))?.firstOrNull()?.notification
        } catch (_: Exception) { null }
    }
}
