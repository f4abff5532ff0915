// Stand-in for net.gotev:speech (the registries don't serve it): the listener of a recognition.
package net.gotev.speech

interface SpeechDelegate {
    fun onStartOfSpeech()
    fun onSpeechRmsChanged(value: Float)
    fun onSpeechPartialResults(results: MutableList<String>)
    fun onSpeechResult(result: String)
}
