/*
 * Fetches an attestation challenge from the configured URL with an HTTP GET, reads the body as
 * UTF-8 JSON, and turns its base64 "challenge" field and its "ttl" field (in seconds) into an
 * AttestationChallengeInfo. A failing status, a missing field, or an IO, JSON or null-pointer
 * exception makes the method return null instead of throwing. Once a connection has been opened,
 * it is disconnected in the finally block.
 */
package com.garnelix.vc.deviceattestation;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that is responsible for communicating with the back end to request attestation challenges.
 */
class AttestationChallengeRequester {
    private static final String TAG = "AttestationChallengeReq";
    private final String challengeUrl;

    AttestationChallengeRequester(String challengeUrl) {
        this.challengeUrl = challengeUrl;
    }

    /**
     * Holds the decoded challenge bytes and the certificate lifetime in milliseconds returned by
     * the back end.
     */
    static class AttestationChallengeInfo {
        public byte[] attestationChallenge;
        public int certificateTTLms;

        public AttestationChallengeInfo(byte[] attestationChallenge, int certificateTTLms) {
            this.attestationChallenge = attestationChallenge;
            this.certificateTTLms = certificateTTLms;
        }
    }

    /**
     * This method requests an {@link AttestationChallengeInfo} object from the back-end.
     */
    AttestationChallengeInfo getAttestationChallengeInfo() {
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(challengeUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            InputStream in = new BufferedInputStream(urlConnection.getInputStream());
            // Status codes from 300 upward count as a failure, and the method returns null.
            if (urlConnection.getResponseCode() >299) {
                Log.w(TAG, "Challenge request failed " + urlConnection.getResponseCode() + " " + urlConnection.getResponseMessage());
                return null;
            }
            int bufferSize = 1024;
            char[] buffer = new char[bufferSize];
            StringBuilder out = new StringBuilder();
            Reader in2 = new InputStreamReader(in, StandardCharsets.UTF_8);
            // Copies the body in 1024-char chunks until read signals end of stream with -1.
            for (int numRead; (numRead = in2.read(buffer, 0, buffer.length)) > 0; ) {
                out.append(buffer, 0, numRead);
            }
            String response = out.toString();
            Log.d(TAG, "Response " + response);
            JSONObject resp = new JSONObject(response);
            // optString and optInt return an empty string and 0 for missing keys, so if either
            // field is absent the method returns null below.
            String challenge = resp.optString("challenge");
            int timeToLive = resp.optInt("ttl");
            if (challenge.isEmpty() || timeToLive == 0) {
                return null;
            }
            // ttl is in seconds, so a ttl of 3600 becomes 3,600,000 ms; Math.min caps large
            // results at Integer.MAX_VALUE before the int cast so they cannot wrap to a negative
            // value.
            return new AttestationChallengeInfo(Base64.getDecoder().decode(challenge.getBytes(StandardCharsets.UTF_8)), (int) Math.min(TimeUnit.SECONDS.toMillis(timeToLive), Integer.MAX_VALUE));
        } catch (IOException e) {
            Log.e(TAG, "IO exception during attestation challenge request", e);
            return null;
        } catch (JSONException e) {
            Log.e(TAG, "JSON exception during attestation challenge request", e);
            return null;
        } catch (NullPointerException e) {
            Log.e(TAG, "NPE exception during attestation challenge request", e);
            return null;
        } finally {
            if (urlConnection != null)
                urlConnection.disconnect();
        }
    }
}
