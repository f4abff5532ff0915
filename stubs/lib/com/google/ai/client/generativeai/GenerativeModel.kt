// Stand-in for the Google generative AI SDK (the registries don't serve it). The AI service is not
// rebuilt: whoever runs the app gives [service] the answer text the service would send for a prompt;
// with no service the call fails as it does with no network.
package com.google.ai.client.generativeai

import com.google.ai.client.generativeai.type.GenerateContentResponse
import com.google.ai.client.generativeai.type.RequestOptions
import java.io.IOException

class GenerativeModel(
    val modelName: String,
    val apiKey: String,
    val requestOptions: RequestOptions = RequestOptions()
) {
    suspend fun generateContent(prompt: String): GenerateContentResponse {
        val answer = service ?: throw IOException("The generative AI service can't be reached")
        return GenerateContentResponse(answer(modelName, apiKey, prompt))
    }

    companion object {
        /** The service: model, key and prompt in, answer text out. */
        @Volatile
        var service: ((model: String, key: String, prompt: String) -> String?)? = null
    }
}
