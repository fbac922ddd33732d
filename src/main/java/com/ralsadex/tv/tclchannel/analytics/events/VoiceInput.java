/*
 * Immutable analytics event for voice input, carrying the page plus a character id, a movie id and
 * a position.
 */
package com.ralsadex.tv.tclchannel.analytics.events;

public final class VoiceInput extends BaseAnalyticsEvent {
    private final String characterId;
    private final String movieId;
    private final String page;
    private final String position;

    public VoiceInput(String page, String characterId, String movieId, String position) {
        // characterId, movieId and position fill the fourth to sixth base slots in that order, and
        // the remaining slots are null or 0.
        super(page, BaseAnalyticsEvent.Category.Essential, BaseAnalyticsEvent.Action.VoiceInput, characterId, movieId, position, 0, null, null, null, null, null, null, 0, 16320, null);
        this.page = page;
        this.characterId = characterId;
        this.movieId = movieId;
        this.position = position;
    }
}
