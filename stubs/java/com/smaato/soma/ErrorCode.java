// Stand-in for the Smaato SOMA SDK's ErrorCode: the stand-in banner always loads; NO_AD_AVAILABLE is
// what the SDK reports when it has no banner to show.
package com.smaato.soma;

public enum ErrorCode {
	NO_ERROR, NO_AD_AVAILABLE
}
