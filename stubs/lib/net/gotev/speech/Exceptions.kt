// Stand-in for net.gotev:speech (the registries don't serve it): its failures.
package net.gotev.speech

class SpeechRecognitionNotAvailable : Exception("Speech recognition not available")

class GoogleVoiceTypingDisabledException : Exception("Google voice typing disabled")
