// Stand-in for the host platform's node entity.
package z9.om

class Node
