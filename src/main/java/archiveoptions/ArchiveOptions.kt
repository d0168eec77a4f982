package archiveoptions

/** Options for reading an archive; the defaults are the only ones. */
object ArchiveOptions
