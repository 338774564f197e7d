package ch.renridex.drivehub.util

import java.net.URI

/**
 * Validiert Server-URLs für DriveHub.
 */
object UrlValidator {
    
    /**
     * Ergebnis der URL-Validierung.
     */
    sealed class Result {
        /** URL ist gültig. */
        data class Valid(val url: String) : Result()
        
        /** URL ist gültig aber unsicher (kein HTTPS und kein lokaler Host). */
        data class Insecure(val url: String) : Result()
        
        /** URL ist ungültig. */
        data class Invalid(val reason: String) : Result()
    }
    
    /**
     * Validiert eine Server-URL.
     * 
     * @param url Die zu validierende URL
     * @return Result mit Valid, Insecure oder Invalid
     */
    fun validateServerUrl(url: String): Result {
        // Results carry this trimmed string, not the raw input.
        val trimmed = url.trim()
        
        if (trimmed.isBlank()) {
            return Result.Invalid("URL ist leer")
        }
        
        // Any parse failure becomes Invalid instead of propagating.
        val uri = try {
            URI(trimmed)
        } catch (e: Throwable) {
            return Result.Invalid("Ungültiges URL-Format")
        }
        
        val scheme = uri.scheme?.lowercase()
        // Relative input such as a bare host name has no scheme.
        if (scheme.isNullOrBlank()) {
            return Result.Invalid("Ungültiges URL-Format")
        }
        
        val host = uri.host
        // Opaque URIs like mailto:x yield a null host.
        if (host.isNullOrBlank()) {
            return Result.Invalid("Ungültiges URL-Format")
        }
        
        // Prüfe ob Host localhost, 127.0.0.1 oder 10.0.2.2 ist (Emulator-Adressen)
        val isLocalDevelopment = host.equals("localhost", ignoreCase = true) ||
            host.equals("127.0.0.1", ignoreCase = true) ||
            host == "10.0.2.2"
        
        return when {
            // Local hosts pass with any scheme; other non-https schemes, not only http, become
            // Insecure.
            scheme == "https" -> Result.Valid(trimmed)
            isLocalDevelopment -> Result.Valid(trimmed)
            else -> Result.Insecure(trimmed)
        }
    }
}
