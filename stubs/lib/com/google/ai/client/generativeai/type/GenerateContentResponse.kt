// Stand-in for the Google generative AI SDK (the registries don't serve it): the model's answer.
package com.google.ai.client.generativeai.type

class GenerateContentResponse(val text: String?)
