/*
 * Holds a trial eligibility reply; trialPolicy is non-nullable and defaults to a fresh
 * TrialPolicyDto.
 */
package br.com.torrevia.iptv.core.network

import com.squareup.moshi.Json

data class TrialEligibilityResponse(
    val ok: Boolean = false,
    val eligible: Boolean = false,
    @Json(name = "trial_policy") val trialPolicy: TrialPolicyDto = TrialPolicyDto()
)
