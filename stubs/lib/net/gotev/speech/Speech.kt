// Stand-in for net.gotev:speech (the registries don't serve it). The recognizer is a device: this
// plain stand-in checks that the platform has one, then hands the delegate the words it is fed
// (hear), as partial results and then the final one.
package net.gotev.speech

import android.content.Context
import android.speech.SpeechRecognizer
import java.util.Locale
import net.gotev.speech.ui.SpeechProgressView

class Speech private constructor(private val context: Context) {
    private var delegate: SpeechDelegate? = null

    val isListening: Boolean get() = delegate != null

    /** The words it is fed need no language: the locale is taken and not kept. */
    fun setLocale(value: Locale): Speech = this

    fun startListening(progressView: SpeechProgressView?, delegate: SpeechDelegate) {
        if (!SpeechRecognizer.isRecognitionAvailable(context)) throw SpeechRecognitionNotAvailable()
        this.delegate = delegate
        delegate.onStartOfSpeech()
    }

    /** The recognizer hears [words]: each longer prefix is a partial result, the whole the final one. */
    fun hear(words: List<String>) {
        val listener = delegate ?: return
        for (i in 1..words.size) listener.onSpeechPartialResults(words.take(i).toMutableList())
        delegate = null
        listener.onSpeechResult(words.joinToString(" "))
    }

    fun stopListening() {
        delegate = null
    }

    fun shutdown() {
        delegate = null
        instance = null
    }

    companion object {
        private var instance: Speech? = null

        fun init(context: Context, callingPackage: String?): Speech? {
            if (instance == null) instance = Speech(context)
            return instance
        }

        fun getInstance(): Speech? = instance
    }
}
