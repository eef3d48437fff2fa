/*
 * Fetches the address of the "everybody" playlist from the endpoint given by the service's API,
 * then asks the service's playlist manager to load a usable address. run() puts a GET request on
 * the service's Volley request queue. When the request succeeds, EverybodyPlaylistUrlListener
 * checks the parsed response before handing the address on. When it fails, the error is only
 * logged. Both the request and the listener use the service passed to the constructor.
 */
package com.dorvilor.playlistmanagement;

import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorvilor.network.TypedJsonRequest;
import com.dorvilor.services.IArtisanService;
import com.dorvilor.utils.ArtisanDebug;
import com.fasterxml.jackson.core.type.TypeReference;

public final class EverybodyPlaylistLoader implements Runnable {

    private IArtisanService artisanService;

    public EverybodyPlaylistLoader(IArtisanService artisanService) {
        this.artisanService = artisanService;
    }

    @Override
    public final void run() {
        String url = artisanService.getArtisanAPI().getEverybodyPlaylistUrlEndpoint();
        TypedJsonRequest<EverybodyPlaylistUrl> request = new TypedJsonRequest<EverybodyPlaylistUrl>(
                Request.Method.GET, url, null, new TypeReference<EverybodyPlaylistUrl>() {},
                new EverybodyPlaylistUrlListener(), new Response.ErrorListener() {
            @Override
            public final void onErrorResponse(VolleyError error) {
                ArtisanDebug.e("Didn't get the everybody playlist url", error);
            }
        });
        // Volley runs the request asynchronously, so run() returns once the request is queued and
        // one of the two listeners is called later.
        artisanService.getRequestQueue().add(request);
    }

    public final class EverybodyPlaylistUrlListener implements Response.Listener<EverybodyPlaylistUrl> {

        @Override
        public final void onResponse(EverybodyPlaylistUrl response) {
            if (response != null) {
                String playlistUrl = response.getUrl();
                // An empty address and the literal text "null" end the callback here, so the
                // playlist manager is asked to load only a non-empty address other than that text.
                if ((TextUtils.isEmpty(playlistUrl)) || ("null".equals(playlistUrl))) {
                    return;
                }
                artisanService.getPlaylistManager().loadPlaylistFromUrl(playlistUrl);
            }
        }
    }
}
