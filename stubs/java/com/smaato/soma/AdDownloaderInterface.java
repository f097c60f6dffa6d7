// Stand-in for the Smaato SOMA SDK's AdDownloaderInterface: the loader that reports a banner.
package com.smaato.soma;

public interface AdDownloaderInterface {
}
