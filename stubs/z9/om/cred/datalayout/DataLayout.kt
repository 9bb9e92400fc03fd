// Stand-in for the host platform's credential data layout entity.
package z9.om.cred.datalayout

class DataLayout
