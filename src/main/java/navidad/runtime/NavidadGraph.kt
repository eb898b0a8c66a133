package navidad.runtime

/**
 * The application graph as GraphHolder keeps it; ads.di.AdsGraph extends it.
 */
interface NavidadGraph
