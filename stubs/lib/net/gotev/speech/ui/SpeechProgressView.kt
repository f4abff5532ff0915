// Stand-in for net.gotev:speech (the registries don't serve it): the view that shows listening.
package net.gotev.speech.ui

import android.content.Context
import android.view.View

class SpeechProgressView(context: Context) : View(context)
