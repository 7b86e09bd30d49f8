package com.example.audiobtbridge

import android.app.ActivityOptions
import android.app.Notification
import android.app.PendingIntent
import android.app.RemoteInput
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import java.security.SecureRandom

/** Ações lembradas por notificação, enquanto ela ainda existe no celular:
 *  resposta (RemoteInput), botões (ações comuns) e — nas chamadas — atender/recusar.
 *  A chave curta é o que o PC manda de volta. */
object ReplyStore {

    class Entry(
        val sbnKey: String,
        val reply: Notification.Action?,
        val input: RemoteInput?,
        val buttons: List<Notification.Action>,
        val telecom: Boolean,
        val at: Long,
    ) {
        /** o que o PC mostra como botão: posições estáveis */
        val titles: List<String> = if (telecom) listOf(tr("Atender"), tr("Recusar"))
            else buttons.map { it.title?.toString()?.trim() ?: "" }
    }

    private val rnd = SecureRandom()
    private const val ABC = "abcdefghijkmnpqrstuvwxyz23456789"
    private val byKey = LinkedHashMap<String, Entry>()
    private val keyOfSbn = HashMap<String, String>()

    /** primeira ação com entrada de texto livre, se houver (preferindo a "Responder") */
    fun replyAction(n: Notification): Pair<Notification.Action, RemoteInput>? {
        val acts = n.actions ?: return null
        fun input(a: Notification.Action) = a.remoteInputs?.firstOrNull { it.allowFreeFormInput }
        val act = acts.firstOrNull { it.semanticAction == Notification.Action.SEMANTIC_ACTION_REPLY && input(it) != null }
            ?: acts.firstOrNull { input(it) != null }
            ?: return null
        // act was chosen only when input(act) is non-null, so this !! does not throw.
        return act to input(act)!!
    }

    /** Ações comuns que o PC pode mostrar como botão — SÓ as que não pedem
     *  digitação (com entrada de texto livre entra como campo de resposta, acima).
     *  Ficam de fora as contextuais (reply inline, arquivar…) e as de semântica "Responder". */
    fun buttons(n: Notification): List<Notification.Action> =
        (n.actions ?: emptyArray()).filter { a ->
            a.actionIntent != null && !a.title.isNullOrBlank() &&
                a.remoteInputs.isNullOrEmpty() &&
                (Build.VERSION.SDK_INT < 29 || !a.isContextual) &&
                a.semanticAction != Notification.Action.SEMANTIC_ACTION_REPLY
        }.take(3)

    @Synchronized
    fun put(sbnKey: String, reply: Pair<Notification.Action, RemoteInput>?, buttons: List<Notification.Action>, telecom: Boolean): String {
        // The same notification keeps its key. A new key is 10 characters from a 32-letter
        // alphabet with no l, o, 0 or 1, which gives 32^10 = 2^50 possibilities.
        val k = keyOfSbn[sbnKey] ?: (1..10).map { ABC[rnd.nextInt(ABC.length)] }.joinToString("")
        // Removing the key and inserting it again moves it to the end of the LinkedHashMap order.
        // The oldest entries then always come first in the eviction loop below.
        byKey.remove(k)
        byKey[k] = Entry(sbnKey, reply?.first, reply?.second, buttons, telecom, SystemClock.elapsedRealtime())
        keyOfSbn[sbnKey] = k
        val now = SystemClock.elapsedRealtime()
        val iter = byKey.iterator()
        while (iter.hasNext()) {
            val e = iter.next()
            // Entries are trimmed from the oldest while there are more than 60 or one is older
            // than 3 h (10,800,000 ms). The loop stops at the first entry within both limits
            // because every later entry is newer.
            if (byKey.size > 60 || now - e.value.at > 3 * 3600_000) {
                keyOfSbn.remove(e.value.sbnKey); iter.remove()
            } else break
        }
        return k
    }

    @Synchronized
    fun get(k: String): Entry? = byKey[k]

    // Última resposta enviada por notificação, para reconhecer o eco dela
    // na notificação seguinte.
    private val sent = HashMap<String, Pair<String, Long>>()

    @Synchronized
    private fun noteSent(sbnKey: String, text: String) {
        sent[sbnKey] = text.trim() to SystemClock.elapsedRealtime()
        // Past 40 notifications, the whole record is cleared rather than trimmed.
        if (sent.size > 40) sent.clear()
    }

    /** é eco do que o próprio PC mandou? (só depois de uma tentativa real, em 60 s) */
    @Synchronized
    fun justSent(sbnKey: String, body: String): Boolean {
        val (t, at) = sent[sbnKey] ?: return false
        // endsWith, because the echoed body can carry a prefix before the sent text. Only a send
        // within the last 60 s counts.
        return SystemClock.elapsedRealtime() - at < 60_000 && body.trim().endsWith(t)
    }

    @Synchronized
    fun forget(sbnKey: String) { keyOfSbn.remove(sbnKey)?.let { byKey.remove(it) } }

    /** manda a resposta no mesmo canal do app. Devolve (ok, mensagem pro PC). */
    fun reply(ctx: Context, key: String, text: String): Pair<Boolean, String> {
        // get() is synchronized, but reply() is not, so the entry can be evicted right after this
        // lookup.
        val e = get(key) ?: return false to pcText("a conversa não está mais no celular")
        val act = e.reply ?: return false to pcText("essa notificação não aceita resposta")
        val input = e.input ?: return false to pcText("essa notificação não aceita resposta")
        if (text.isBlank()) return false to pcText("texto vazio")
        val intent = Intent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        RemoteInput.addResultsToIntent(arrayOf(input), intent,
            Bundle().apply { putCharSequence(input.resultKey, text) })
        RemoteInput.setResultsSource(intent, RemoteInput.SOURCE_FREE_FORM_INPUT)
        return try {
            // marca ANTES de mandar: a notificação pode chegar enquanto o send volta
            noteSent(e.sbnKey, text)
            fire(ctx, act.actionIntent, intent)
            true to "enviada"
        } catch (_: PendingIntent.CanceledException) {
            // CanceledException means the PendingIntent is dead. The mapping is dropped so the key
            // no longer resolves.
            forget(e.sbnKey); false to pcText("a notificação expirou no celular")
        } catch (ex: Exception) { false to (ex.message ?: pcText("o app recusou a resposta")) }
    }

    /** dispara o botão na posição pedida (o rótulo volta junto pra conferência) */
    fun press(ctx: Context, key: String, index: Int): Pair<Boolean, String> {
        val e = get(key) ?: return false to pcText("a notificação não está mais no celular")
        if (e.telecom) return when (index) {
            // Index 250 or 251 is accepted as well as 0 or 1 for answer and decline.
            0, LinkProto.ACT_ANSWER -> Calls.telecom(ctx, true)
            1, LinkProto.ACT_DECLINE -> Calls.telecom(ctx, false)
            else -> false to pcText("botão indisponível")
        }
        // The index refers to the stored titles. The action sent is looked up again by title in
        // the current notification, never taken from the stored list.
        val title = e.buttons.getOrNull(index)?.title?.toString()
            ?: return false to pcText("botão indisponível")
        val n = NotifyListener.current(e.sbnKey)
            ?: run { forget(e.sbnKey); return false to pcText("a notificação não está mais no celular") }
        val act = buttons(n).firstOrNull { it.title?.toString() == title }
            ?: return false to pcText("\"{}\" não está mais disponível", title)
        return try {
            fire(ctx, act.actionIntent, null)
            true to title
        } catch (_: PendingIntent.CanceledException) {
            forget(e.sbnKey); false to pcText("a notificação expirou no celular")
        } catch (ex: Exception) { false to (ex.message ?: pcText("o app recusou")) }
    }

    private fun fire(ctx: Context, pi: PendingIntent, fill: Intent?) {
        // a partir do SDK 34 permite explicitamente abrir atividade em segundo plano
        if (Build.VERSION.SDK_INT >= 34) {
            val opts = ActivityOptions.makeBasic()
                .setPendingIntentBackgroundActivityStartMode(
                    ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED)
            // The seven-argument send overload is the only one that takes the options bundle.
            pi.send(ctx, 0, fill, null, null, null, opts.toBundle())
        } else pi.send(ctx, 0, fill)
    }
}
