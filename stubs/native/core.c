/* Stand-in for the maker's native core: built once per library name (libAudioCoder, libVideoCoder,
   libAudioEngine, libRenvivoNetwork, libRenvivoCore) so that System.loadLibrary finds them; the work is
   done by the Java stand-in SDK. */
int renvivo_core_stub;
