/*
 * Records the chosen session, the reason for the choice, and the ranked and rejected candidates.
 */
package ch.renridex.drivehub.voice

data class MediaSessionSelectionResult(
    val selectedSession: MediaSessionProxy?,
    val selectionReason: String,
    val rankedCandidates: List<MediaSessionProxy>,
    val rejectedCandidates: List<MediaSessionProxy>,
    val actionReportedAsSupported: Boolean,
    val selectedByFallback: Boolean,
)
