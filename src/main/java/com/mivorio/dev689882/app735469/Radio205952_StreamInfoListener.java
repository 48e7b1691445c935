package com.mivorio.dev689882.app735469;

final class Radio205952_StreamInfoListener implements StreamResolver.ResolverListener {
    final Radio205952 radio;
    final AudioItem item;

    Radio205952_StreamInfoListener(Radio205952 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult result) {
        this.radio.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String url, int code) {
        // Only an unreachable page or one that is no status page stores the URL as the last bad
        // one; any other code leaves lastBadUrl unchanged.
        switch (code) {
            case StreamResolver.ERROR_NOT_A_STATUS_PAGE:
            case StreamResolver.ERROR_UNREACHABLE:
                this.radio.lastBadUrl = url;
                break;
            default:
                break;
        }
    }
}
