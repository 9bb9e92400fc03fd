// Stand-in for the host platform's account entity.
package z9.om

class Account(val unid: Long)
