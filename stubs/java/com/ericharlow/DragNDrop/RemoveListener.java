// Stand-in for the outside sample-code interface com.ericharlow.DragNDrop.RemoveListener, which no
// registry serves. DnDLinearLayout only stores one, so it declares no callback.
package com.ericharlow.DragNDrop;

public interface RemoveListener {
}
