package com.mivorio.dev689882.app735469;

final class Radio205952$15 implements StreamResolver.ResolverListener {
    final Radio205952 radio;
    final AudioItem item;

    Radio205952$15(Radio205952 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult result) {
        Radio205952.access$2900(this.radio, this.item, result);
    }

    @Override
    public final void onUrlResolved(String url, int result) {
        // Only result codes -3 and -1 store the resolved URL; any other code leaves resolvedUrl
        // unchanged.
        switch (result) {
            case -3:
            case -1:
                this.radio.resolvedUrl = url;
                break;
            default:
                break;
        }
    }
}
