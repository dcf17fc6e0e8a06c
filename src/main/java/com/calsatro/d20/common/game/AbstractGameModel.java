package com.calsatro.d20.common.game;

import com.calsatro.d20.common.creature.GenericCreatureModel;
import com.calsatro.d20.common.init.GenericInitModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Base of the DM's and the players' game models: keeps the model and round listeners and answers
 * the look-ups that only need the creature lists. Listener lists are transient, so a model read
 * back from disk or the network starts without listeners.
 */
public abstract class AbstractGameModel implements GenericInitModel
{
	private transient List<GameModelListener> _listenersModel;
	private transient List<GameRoundListener> _listenersRound;

	public abstract String accessGameSystem();

	public synchronized void addGameModelListener(GameModelListener listener)
	{
		if (null == _listenersModel)
			_listenersModel = new ArrayList<GameModelListener>();
		if (!_listenersModel.contains(listener))
			_listenersModel.add(listener);
	}

	public synchronized void addGameRoundListener(GameRoundListener listener)
	{
		if (null == _listenersRound)
			_listenersRound = new ArrayList<GameRoundListener>();
		if (!_listenersRound.contains(listener))
			_listenersRound.add(listener);
	}

	/**
	 * Listeners are called on a copy of the list, so one may add or remove listeners while it is
	 * being told.
	 */
	private synchronized List<GameModelListener> copyModelListeners()
	{
		if (null == _listenersModel)
			return Collections.emptyList();
		return new ArrayList<GameModelListener>(_listenersModel);
	}

	public void notifyPopulationChanged()
	{
		for (GameModelListener listener : copyModelListeners())
			listener.populationChanged(this);
	}

	public void notifyActivesChanged()
	{
		for (GameModelListener listener : copyModelListeners())
			listener.activesChanged(this);
	}

	public void notifyInitModeChanged()
	{
		for (GameModelListener listener : copyModelListeners())
			listener.initModeChanged(this);
	}

	public void notifyGameRoundChanged()
	{
		List<GameRoundListener> listeners;
		synchronized (this) {
			if (null == _listenersRound)
				return;
			listeners = new ArrayList<GameRoundListener>(_listenersRound);
		}
		for (GameRoundListener listener : listeners)
			listener.gameRoundAdvanced();
	}

	@Override
	public AbstractCreatureInPlay accessCreatureByUIN(long uin)
	{
		for (Object o : getAllCreatures()) {
			if (o instanceof AbstractCreatureInPlay && ((AbstractCreatureInPlay) o).getUIN() == uin)
				return (AbstractCreatureInPlay) o;
		}
		return null;
	}

	/**
	 * sortType 1 sorts by name, 2 by team then name; any other value keeps the order of
	 * getAllCreatures (initiative order).
	 */
	@Override
	public ArrayList<AbstractCreatureInPlay> getAllCreatures(byte sortType)
	{
		ArrayList<AbstractCreatureInPlay> all = new ArrayList<AbstractCreatureInPlay>();
		for (Object o : getAllCreatures()) {
			if (o instanceof AbstractCreatureInPlay)
				all.add((AbstractCreatureInPlay) o);
		}
		Comparator<AbstractCreatureInPlay> byName = new Comparator<AbstractCreatureInPlay>() {
			@Override
			public int compare(AbstractCreatureInPlay a, AbstractCreatureInPlay b) {
				return String.valueOf(a.getName()).compareToIgnoreCase(String.valueOf(b.getName()));
			}
		};
		if (sortType == 1) {
			Collections.sort(all, byName);
		} else if (sortType == 2) {
			Collections.sort(all, new Comparator<AbstractCreatureInPlay>() {
				@Override
				public int compare(AbstractCreatureInPlay a, AbstractCreatureInPlay b) {
					int t = Boolean.compare(null != a.getTemplate(), null != b.getTemplate());
					if (t == 0 && null != a.getTemplate())
						t = Byte.compare(a.getTemplate().getTeam(), b.getTemplate().getTeam());
					return (t != 0 || null == a.getTemplate()) ? t : byName.compare(a, b);
				}
			});
		}
		return all;
	}

	/**
	 * The teams (as Byte) of every creature in the game.
	 */
	@Override
	public Set getAllTeams()
	{
		Set<Byte> teams = new TreeSet<Byte>();
		for (AbstractCreatureInPlay creature : getAllCreatures((byte) 0)) {
			if (null != creature.getTemplate())
				teams.add(creature.getTemplate().getTeam());
		}
		return teams;
	}

	@Override
	public GenericCreatureModel accessNextCreature(long UIN)
	{
		return accessNeighbour(UIN, 1);
	}

	@Override
	public GenericCreatureModel accessPrevCreature(long UIN)
	{
		return accessNeighbour(UIN, -1);
	}

	/**
	 * Steps through the creatures in turn order (wrapping around) from the creature with the UIN,
	 * or from the current creature when UIN is -1. Null when there is no such creature in init.
	 */
	private GenericCreatureModel accessNeighbour(long UIN, int step)
	{
		List<AbstractCreatureInPlay> order = new ArrayList<AbstractCreatureInPlay>();
		for (Object o : getActives()) {
			if (o instanceof AbstractCreatureInPlay)
				order.add((AbstractCreatureInPlay) o);
		}
		if (order.isEmpty())
			return null;

		long from = UIN;
		if (from == -1) {
			GenericCreatureModel current = accessCurrentCreature();
			if (null == current)
				return order.get(step > 0 ? 0 : order.size() - 1);
			from = current.getUIN();
		}
		for (int i = 0; i < order.size(); i++) {
			if (order.get(i).getUIN() == from) {
				int n = order.size();
				return order.get(((i + step) % n + n) % n);
			}
		}
		return null;
	}
}
