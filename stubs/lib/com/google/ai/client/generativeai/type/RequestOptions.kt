// Stand-in for the Google generative AI SDK (the registries don't serve it): request options.
package com.google.ai.client.generativeai.type

class RequestOptions(val timeout: Long? = null)
