// Stand-in for the engine's drawing layer (layer). Nothing is drawn.
package layer

class Layer
