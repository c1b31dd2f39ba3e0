package app.data

/** Handed to AccountRepository.sendToPrinter with each print job. */
interface PrintListener
