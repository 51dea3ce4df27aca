package model

/** The game's state, handed to BillingProductManager; nothing reads from it yet. */
class GameStateModel
