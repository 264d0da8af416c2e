package org.obredor.atlaskerb.connector.azure;

import com.atlassian.json.jsonorg.JSONArray;
import com.atlassian.json.jsonorg.JSONException;
import com.atlassian.json.jsonorg.JSONObject;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.connector.ConnectorHttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Facilitates batching of Graph API requests.
 */
public abstract class AzureAdBatchHandler {

    private static final Logger log = LoggerFactory.getLogger(AzureAdBatchHandler.class);

    /**
     * Read once at class load from the system property connector.azure.batch.size, defaulting to
     * 20. It caps how many sub-requests go into one batch POST.
     */
    private static final int BATCH_SIZE =
            Integer.getInteger("connector.azure.batch.size", 20);

    private final List<BatchRequest> registeredRequests = new ArrayList<>();
    private final String baseUrl;
    private final AzureGraphHttpClient client;
    // operation attributes
    private Map<String, String> clientReferenceMap; // requestId : clientReferenceId
    private Map<String, List<JSONArray>> partialResponses; // clientReferenceId : jsons

    AzureAdBatchHandler(String baseUrl, AzureGraphHttpClient client) {
        this.baseUrl = baseUrl;
        this.client = client;
    }

    /**
     * Called once for each successful (200) batch sub-request, with all its pages combined.
     *
     * @param clientReferenceId - The client specified identification token the callback can use for matching the response to the corresponding request.
     * @param values - the result from the request
     */
    public abstract void onSuccess(String clientReferenceId, JSONArray values);

    /**
     * Called for each individual non-200 response (aka error).
     *
     * @param clientReferenceId - The client specified identification token the callback can use for matching the response to the corresponding request.
     * @param status - the http response code.
     * @param data - the original data JSONObject
     */
    public abstract void onError(String clientReferenceId, int status, JSONObject data);

    /**
     * Register a request, but does not do anything else. The method takes care of generating the requestId for the caller.
     *
     * @param clientRequestReference - The client specified identification token the callback can use for matching the response to the corresponding request.
     * @param url - the url snippet relative to the base Url
     */
    void registerRequest(String clientRequestReference, String url) {
        // Each registration gets its own random requestId. That id, not the client reference, is
        // what the batch response echoes back.
        BatchRequest br = new BatchRequest(clientRequestReference, url);
        registeredRequests.add(br);
    }

    /**
     * Must run before any request is sent, because responses are matched to callers only through
     * clientReferenceMap.
     */
    private void reset() {
        clientReferenceMap = new HashMap<>();
        partialResponses = new HashMap<>();
        registeredRequests.forEach(br -> clientReferenceMap.put(br.getRequestId(), br.getClientRequestReferenceId()));
    }

    /**
     * For each registered request, a sub-request is sent in a batch against the constructor specified baseUrl.
     * If a sub-request result is paged, additional sub-requests are made against the 'next' links returned in the responses.
     * For each sub-request that returns http response code 200 the onSuccess callback is called once with all pages combined.
     * For each sub-request that returns an error http response code (non-200), the onError callback is called.
     *
     * @throws InterruptedException if the current thread is interrupted
     */
    void run() throws InterruptedException {
        reset();

        log.debug("Starting batch queue of {} requests, batch size is {}", registeredRequests.size(), BATCH_SIZE);

        // The queue is a copy, so registeredRequests is left untouched and a later run() sends the
        // same requests with the same ids.
        Deque<BatchRequest> queue = new ArrayDeque<>(registeredRequests);
        while (!queue.isEmpty()) {
            List<BatchRequest> enqueued = take(queue, BATCH_SIZE);
            String nextBatchLink = null;

            /* Within this batch we might have a twitch in the endless chain of 'paged' requests.
             * Each separate twitch's response has a 'nextLink' to the next batch so we need to keep track of
             * which separate enqueued batch we are currently serving.
             */
            do {
                // Checked before every HTTP call, so an interrupt takes effect between round
                // trips. isInterrupted() leaves the flag set.
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedException("AAD Batch interrupted");
                }

                /* If we are not stuck in some batch twitch we are free to make
                 * a new batch request for the enqueued requests.
                 */
                // get the ConnectorHttpClient Response
                ConnectorHttpClient.Response resp;
                // The first pass POSTs the enqueued sub-requests. Later passes GET the top-level
                // nextLink instead of re-posting.
                if (nextBatchLink == null) {
                    JSONObject postBody = createJsonPostBody(enqueued);
                    ConnectorHttpClient.JsonPostRequest req = new ConnectorHttpClient.JsonPostRequest(String.format("%s/v1.0/$batch", baseUrl), postBody);
                    resp = client.httpPost(req);
                } else { // if we are stuck in a paged type of request, we need to keep going until we get no 'nextLink' in the batch response
                    log.info("Getting next partial batch: {}", nextBatchLink);
                    resp = client.httpGet(nextBatchLink);
                }

                // by now we only have a simple ConnectorHttpClient Response - so convert the response to a JSONObject
                JSONObject top = resp.getAsJSONObject();
                nextBatchLink = top.optString("nextLink");

                // this is always a json array of responses, even if only one request was made
                // each sub-request has a status and id - id is set to the randomly generated requestId for each BatchRequest enqueued
                // and all paged requests map back to the same clientReferenceId - so that we know that the responses belong to one and the same original caller request
                JSONArray responses = top.getJSONArray("responses");

                if (log.isTraceEnabled()) {
                    log.trace("Batch response: {}", top);
                }

                // collect 'uncompleted' sub-requests. We need to remember these in order to update the queue properly
                List<BatchRequest> incomplete = new ArrayList<>();

                for(Object o : responses) {
                    JSONObject response = (JSONObject) o;
                    int status = response.getInt("status");
                    String id = response.getString("id");
                    // An id missing from the map yields a null reference, which is passed as is to
                    // the callbacks.
                    String clientReferenceId = clientReferenceMap.get(id);

                    // A non-200 sub-response goes only to onError and gets no follow-up page
                    // request.
                    if(status != 200) {
                        onError(clientReferenceId, status, response);
                        continue;
                    }

                    String oDataNextLink = "";
                    JSONArray values = new JSONArray();

                    boolean isHandlingImage = false;

                    // A body that is not an object, or has no "value", throws JSONException and is
                    // treated as raw image data.
                    try {
                        JSONObject body = response.getJSONObject("body");
                        oDataNextLink = body.optString("@odata.nextLink");
                        values = (JSONArray)body.get("value");
                        nextBatchLink = top.optString("nextLink");
                    } catch (JSONException e) {
                        // a body that is not a JSON object is a raw (image) response
                        isHandlingImage = true;
                    }

                    // More pages remain. This page is parked in partialResponses and a new request
                    // with a fresh id, mapped to the same client reference, is queued. onSuccess
                    // waits for the last page.
                    if (StringUtils.isNotBlank(oDataNextLink)) {
                        log.debug("Request {} (clientReference {}) has additional pages: Queuing batch for: {}", id, clientReferenceId, oDataNextLink);

                        // convert oDataNextLink to relative URL
                        String relativeUrl = toRelativeUrl(oDataNextLink);

                        // now we start a new batch-request and keep it in its own separate twitch
                        BatchRequest nextReq = new BatchRequest(clientReferenceId, relativeUrl);

                        // Add the new BatchRequest to the incomplete list
                        incomplete.add(nextReq);

                        // map the new request id to the same clientReferenceId
                        clientReferenceMap.put(nextReq.getRequestId(), clientReferenceId);

                        // and remember the partial page response
                        partialResponses.computeIfAbsent(clientReferenceId, k -> new ArrayList<>())
                                .add(values);
                        continue;
                    }

                    if (isHandlingImage) {
                        // pass on the raw body string and the image subtype from the Content-Type header
                        JSONArray result = new JSONArray();
                        result.put(response.getString("body"));
                        // Passes only the subtype, so "image/jpeg" yields "jpeg".
                        result.put(response.getJSONObject("headers").get("Content-Type").toString().split("/")[1]);
                        onSuccess(clientReferenceId, result);
                        continue;
                    }

                    // The last page is placed first, then the parked pages in arrival order. For
                    // pages A, B and C the result is C, A, B.
                    JSONArray merged = new JSONArray();
                    combineJsonArrays(merged, values);

                    /* Remove any stored partial responses for this clientReferenceId.
                     * There might not be any stored (null) if the response is the only (aka first) response for this
                     * (be it related to a single-request to Azure AD or a nextBatch link response).
                     */
                    Optional.ofNullable(partialResponses.remove(clientReferenceId))
                            .ifPresent(fragments -> fragments.forEach(ff -> combineJsonArrays(merged, ff)));
                    onSuccess(clientReferenceId, merged);
                }

                {  // dump stats
                    int totalCount = enqueued.size();
                    int incompleteCount = incomplete.size();
                    int completedCount = totalCount - incompleteCount;

                    // increase the size of the queue by all the incomplete requests.
                    // we add the incomplete 'twitches' as new requests to the head of the queue
                    // so they are taken before any subsequent request in the queue
                    incomplete.forEach(queue::addFirst);

                    log.debug("{} of {} requests done, {} incomplete added to head of next batch, new queue size: {}",
                            completedCount, totalCount,
                            incompleteCount, queue.size());
                }
            } while (StringUtils.isNotBlank(nextBatchLink)); // continue doing the 'twitch' until all its requests are done
        }
    }

    // the queue is a Deque so that we can add 'partial' requests at the head
    // to ensure that we will serve the incomplete requests first
    private List<BatchRequest> take(Deque<BatchRequest> queue, int n) {
        List<BatchRequest> result = new ArrayList<>();
        for(int i = 0; i< BATCH_SIZE && !queue.isEmpty(); i++) {
            result.add(queue.pop());
        }
        return result;
    }

    /**
     * Add all the values from one JSONArray to another
     * @param target - a JSONArray
     * @param source - a JSONArray
     */
    private void combineJsonArrays(JSONArray target, JSONArray source ) {
        source.forEach(target::put);
    }

    private String toRelativeUrl(String url) {
        return StringUtils.substringAfter(url, "/v1.0/");
    }

    /**
     * Builds {"requests":[{"id","method":"GET","url"}, …]}. Every sub-request is a GET, and JSON
     * errors become unchecked exceptions.
     */
    private static JSONObject createJsonPostBody(List<BatchRequest> requests) {
        try {
            List<JSONObject> jsonReqs = new ArrayList<>();
            for (BatchRequest req : requests) {
                JSONObject jsonReq = new JSONObject();
                jsonReq.put("id", req.getRequestId());
                jsonReq.put("method", "GET");
                jsonReq.put("url", req.getUrl());
                jsonReqs.add(jsonReq);
            }
            JSONObject obj = new JSONObject();
            obj.put("requests", jsonReqs);
            return obj;
        } catch (JSONException e) {
            throw new RuntimeException("Failed to create JSON batch request", e);
        }
    }

    private static final class BatchRequest {
        private final String clientRequestReferenceId;
        private final String url;
        private final String requestId;

        BatchRequest(String clientRequestReference, String url) {
            this.clientRequestReferenceId = clientRequestReference;
            this.url = url;
            // A random UUID keeps ids unique within a batch, so each response maps back to exactly
            // one request.
            this.requestId = UUID.randomUUID().toString();
        }

        String getClientRequestReferenceId() {
            return clientRequestReferenceId;
        }

        public String getUrl() {
            return url;
        }

        String getRequestId() {
            return requestId;
        }

    }

}
