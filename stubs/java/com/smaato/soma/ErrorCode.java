// Stand-in for the Smaato SOMA SDK's ErrorCode: the stand-in banner always loads.
package com.smaato.soma;

public enum ErrorCode {
	NO_ERROR
}
