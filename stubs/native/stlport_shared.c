/* Stands in for the STLport C++ runtime (libstlport_shared.so) that the app loads first; nothing of it is called. */
