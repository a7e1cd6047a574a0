package com.dalnobex.baransongs.miido;

final class Audio521004$17 implements ResultCallback {
	final Audio521004    audio;
	final AudioItem      item;

	Audio521004$17(final Audio521004 Audio521004, final AudioItem AudioItem) {
		audio = Audio521004;
		item = AudioItem;
	}

	@Override
	public final void onResult(TrackInfo trackInfo) {
		audio.removeDialog(3);
		Audio521004.access$5300(audio);
		audio.nowPlayingTitle = item.title;

		if (trackInfo != null) {
			audio.nowPlayingTrack = trackInfo.track;
			audio.nowPlayingArtist = trackInfo.artist;
			audio.nowPlayingAlbum = trackInfo.album;
		} else {
			audio.nowPlayingTrack = "";
			audio.nowPlayingArtist = "";
			audio.nowPlayingAlbum = "";
		}

		audio.nowPlayingComment = "";
		audio.nowPlayingSubtitle = item.subtitle;
		Audio521004.access$5100(audio);
		audio.nowPlayingReady = true;
		Audio521004.access$5500(audio);

		audio.showDialog(2);
	}
}
