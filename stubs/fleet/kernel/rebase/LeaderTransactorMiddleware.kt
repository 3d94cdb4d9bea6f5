// Stand-in (plain) for the transactor's leader middleware: nothing is rebased here.
package fleet.kernel.rebase

import fleet.common.InstructionEncoder
import fleet.kernel.TransactorMiddleware

class LeaderTransactorMiddleware(val encoder: InstructionEncoder) : TransactorMiddleware
