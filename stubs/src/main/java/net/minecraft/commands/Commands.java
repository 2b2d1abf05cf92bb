// Stand-in for Minecraft's Commands (with NeoForge's CommandEvent): the dispatcher, and running a
// typed command: parse, post CommandEvent, then execute unless a listener cancelled it.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.CommandEvent;

import org.slf4j.LoggerFactory;

public class Commands {
    public static final int LEVEL_GAMEMASTERS = 2;

    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }

    public void performPrefixedCommand(CommandSourceStack source, String command) {
        String input = command.startsWith("/") ? command.substring(1) : command;
        ParseResults<CommandSourceStack> parse = dispatcher.parse(input, source);
        // Unlike NeoForge, this ignores parse results that a listener replaces and any exception
        // the listener sets.
        if (NeoForge.EVENT_BUS.post(new CommandEvent(parse)).isCanceled()) return;
        try {
            dispatcher.execute(parse);
        } catch (CommandSyntaxException e) {
            // Only the raw message goes back here, whereas Minecraft's also shows the input up to
            // where parsing failed.
            source.sendFailure(Component.literal(e.getRawMessage().getString()));
        } catch (RuntimeException e) {
            LoggerFactory.getLogger(Commands.class).error("Command '{}' failed", input, e);
            source.sendFailure(Component.translatable("command.failed"));
        }
    }
}
