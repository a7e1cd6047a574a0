package com.dalnobex.baransongs.miido;

final class Audio521004$18 implements Runnable {
	final Audio521004    audio;
	final AudioItem      item;

	Audio521004$18(final Audio521004 Audio521004, final AudioItem AudioItem) {
		audio = Audio521004;
		item = AudioItem;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio521004.access$5300(audio);
		Audio521004.access$5500(audio);

		audio.nowPlayingTitle = item.title;
		audio.nowPlayingTrack = "";
		audio.nowPlayingArtist = "";
		audio.nowPlayingAlbum = "";
		audio.nowPlayingComment = "";
		audio.nowPlayingSubtitle = item.subtitle;

		Audio521004.access$5100(audio);
		audio.nowPlayingReady = true;

		audio.showDialog(2);
	}
}
