/*
 * Callbacks that report a Downloader's progress, each receiving the Downloader concerned, from
 * download start to process end or stop.
 */
package fidel.client.download;

public interface DownloaderListener {
	
	public void downloadStarted(Downloader downloader);
	public void downloadFinished(Downloader downloader);
	
	public void decryptionFinished(Downloader downloader);
	
	public void processFinished(Downloader downloader);
	public void processStopped(Downloader downloader);
}
