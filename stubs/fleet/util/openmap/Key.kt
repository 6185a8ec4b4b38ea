// Stand-in for fleet.util.openmap (not served by any registry here): the key type of an open map,
// whose keys name the type of the value they hold.
package fleet.util.openmap

interface Key<V>
