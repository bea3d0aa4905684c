// Stand-in for the React Native callback that the library fragment react/runtime/HostConfig keeps (promises.Promise2).
package promises

interface Promise2
