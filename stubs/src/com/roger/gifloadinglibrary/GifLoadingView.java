// Stand-in for GifLoadingLibrary (not served): GifLoadingView, a loading dialog. The app only
// declares a field of this type and never creates or shows one.
package com.roger.gifloadinglibrary;

public class GifLoadingView {
}
