package com.ralrovio.csv

import kotlinx.serialization.json.Json

/** Decodes the JSON that the exports read, skipping the keys they don't use. */
val JSON = Json { ignoreUnknownKeys = true }
